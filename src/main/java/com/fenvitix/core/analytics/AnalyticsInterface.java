/*
 * Contract for an analytics channel: setup, login and logout notifications, event and revenue
 * reports, and a user id from getUAID. setConsent has an empty default body, so implementers need
 * not override it.
 */
package com.fenvitix.core.analytics;

import com.fenvitix.api.auth.INTLAuthResult;

import java.util.HashMap;

public interface AnalyticsInterface {

    void init();

    void onLoginNotify(INTLAuthResult authResult);

    void onLogoutNotify();

    void reportEvent(String eventName, String eventJsonStr, HashMap<String, String> kv, String interface_eventName);
    void reportRevenue(String productId, String amount, String isoCurrencyCode,
                       String signedJsonStr, HashMap<String, String> receiptMap, String interfaceName);

    String getUAID();

    default void setConsent(String accountId) {
    };
}
