/*
 * Forwards the SDK's analytics calls to the Facebook SDK. init calls FacebookUtil.initialize,
 * starts a deferred app-link fetch and, if config allows, reports a channel_start event through
 * reportEvent. Both report methods build a Bundle holding xwid plus the caller's parameters, pass
 * it to INTLTools.removeBlockKeysFromEventParams, and log it through a new AppEventsLogger bound
 * to INTLSDK.getActivity(). Until that activity exists, each report only logs an error. A deferred
 * link, when one arrives, has its argument bundle flattened by convertToJson and is handed to
 * INTLDeepLink.receive, while login and logout notifications are ignored.
 */
package com.fenvitix.analytics;

import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.auth.INTLAuthResult;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.api.deeplink.INTLDeepLink;
import com.fenvitix.api.tool.INTLTools;
import com.fenvitix.common.FacebookUtil;
import com.fenvitix.core.analytics.AnalyticsInterface;
import com.fenvitix.foundation.EmptyUtils;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAnalytics implements AnalyticsInterface {

    @Override
    public void init() {
        INTLLog.i("Facebook Analytics init");

        FacebookUtil.initialize("");
        fetchDeferredDeepLink();

        //channel start report
        if (INTLConfig.getConfig("ANALYTICS_CHANNEL_START_ENABLE", true)) {
            INTLLog.i("[AnalyticsFacebook]: channel start invoked");
            // Goes through the normal reportEvent path with no parameters and empty extFields, so
            // the event carries only xwid, and it is dropped with an error log if
            // INTLSDK.getActivity() is still null.
            reportEvent(IT.createSequenceId(), "channel_start", null, "");
        }
    }


    @Override
    public void onLoginNotify(INTLAuthResult authResult) {
    }


    @Override
    public void onLogoutNotify() {
    }

    @Override
    public void reportEvent(String seqId, String eventName, HashMap<String, String> hashParams, String extFields) {
        INTLLog.i("[ " + seqId + " ] reportEvent eventName : " + eventName + ", params : " + (hashParams != null ? hashParams.toString() : "NULL") + " extraJson : " + extFields);
        // A null or empty name drops the event entirely, whereas the Firebase channel substitutes
        // a default name instead.
        if (EmptyUtils.isEmpty(eventName)) {
            INTLLog.e("[ " + seqId + "] must specify the eventName");
            return;
        }
        if (INTLSDK.getActivity() == null) {
            INTLLog.e("[ " + seqId + "] must execute INTLSDK.initialize() first !!!");
            return;
        }
        // A new logger is created on every call and bound to whatever activity is current at that
        // moment.
        AppEventsLogger logger = AppEventsLogger.newLogger(INTLSDK.getActivity());

        Bundle params = new Bundle();

        String xwid = IT.getUUId();
        // xwid is put before the caller's entries, and Bundle.putString overwrites an existing
        // key, so a caller parameter named xwid replaces this value.
        params.putString("xwid", xwid);
        INTLLog.i("[ seqID=" + seqId + " ] xwid=" + xwid);

        if (hashParams != null && hashParams.size() > 0) {
            INTLLog.i("[" + seqId + "] Facebook report with eventName : " + eventName + " and has parameters");

            for (Map.Entry<String, String> kv : hashParams.entrySet()) {
                params.putString(kv.getKey(), kv.getValue());
            }
        }

        // Runs last, so whatever this call does to the bundle, driven by extFields and the
        // "Facebook" tag, applies to both xwid and the caller's entries.
        INTLTools.removeBlockKeysFromEventParams(params, extFields, "Facebook");
        logger.logEvent(eventName, params);
    }

    @Override
    public void reportRevenue(String seqId, String eventName, String currencyType, String strValue,
                              HashMap<String, String> hashParams, String extFields) {
        INTLLog.i("[ " + seqId + " ] reportRevenue eventName : " + eventName + ", currency : " + currencyType + ", revenueValue : " + strValue + ", params : " + (hashParams != null ? hashParams.toString() : "NULL") + ", extraJson : " + extFields);
        if (EmptyUtils.isEmpty(eventName)) {
            INTLLog.e("[ " + seqId + "] must specify the eventName");
            return;
        }
        if (INTLSDK.getActivity() == null) {
            INTLLog.e("[ " + seqId + "] must execute INTLSDK.initialize() first !!!");
            return;
        }
        AppEventsLogger logger = AppEventsLogger.newLogger(INTLSDK.getActivity());

        INTLLog.i("[" + seqId + "] Facebook report with eventName : " + eventName + " and has parameters");

        // A null map leaves the iterator null, which the while condition below treats as having no
        // entries.
        Iterator<Map.Entry<String, String>> i = hashParams != null ? hashParams.entrySet().iterator() : null;
        Bundle params = new Bundle();

        String xwid = IT.getUUId();
        INTLLog.i("[ seqID=" + seqId + " ] xwid=" + xwid);
        params.putString("xwid", xwid);

        while (i != null && i.hasNext()) {
            Map.Entry<String, String> entry = i.next();
            params.putString(entry.getKey(), entry.getValue());
        }

        INTLTools.removeBlockKeysFromEventParams(params,extFields,"Facebook");
        // strValue must parse as a double and currencyType must be a currency code known to
        // java.util.Currency, or parseDouble or getInstance throws and no purchase is logged.
        // Example: "4.99" with "USD" logs a purchase of BigDecimal 4.99 in US dollars.
        logger.logPurchase(BigDecimal.valueOf(Double.parseDouble(strValue)), Currency.getInstance(currencyType), params);
    }

    @Override
    public String getUAID() {
        INTLLog.i("Facebook getUAID");
        AppEventsLogger logger = AppEventsLogger.newLogger(INTLSDK.getActivity());
        // Builds a throwaway logger only to read the anonymous device GUID for the current
        // activity.
        return logger.getAnonymousAppDeviceGUID(INTLSDK.getActivity());
    }

    private void fetchDeferredDeepLink() {
        AppLinkData.fetchDeferredAppLinkData(INTLSDK.getActivity(),
                new AppLinkData.CompletionHandler() {
                    @Override
                    public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {

                        // With no deferred link nothing is passed to INTLDeepLink, so receive is
                        // called at most once per fetch and only with real data.
                        if (appLinkData == null) {
                            INTLLog.i("onDeferredAppLinkDataFetched: null");
                            return;
                        }

                        INTLLog.d("onDeferredAppLinkDataFetched: uri: " + appLinkData.getTargetUri() + ", AppLinkData: " + appLinkData.getAppLinkData() + ", isAutoAppLink: " + appLinkData.isAutoAppLink() + ", PromotionCode: " + appLinkData.getPromotionCode() + ", Ref: " + appLinkData.getRef()
                                + ", RefererData: " + appLinkData.getRefererData() + ", ArgumentBundle: " + appLinkData.getArgumentBundle() + ", isAutoAppLink:" + appLinkData.isAutoAppLink());
                        INTLLog.i("Fetch facebook deferred deep link, targetUri=" + appLinkData.getTargetUri() + ", bundle=" + convertToJson(appLinkData.getArgumentBundle()));

                        // A missing target URI is sent as an empty string, and a null argument
                        // bundle is sent as "{}" because convertToJson returns an empty object for
                        // it.
                        INTLDeepLink.receive(appLinkData.getTargetUri() == null ? "" : appLinkData.getTargetUri().toString(), "Facebook", true, convertToJson(appLinkData.getArgumentBundle()).toString());
                    }
                });
    }

    /**
     * Recursively flattens a Bundle: nested Bundles become nested JSON objects, null values are
     * skipped, and every other value is stored as its toString(), so an int 3 is stored as the
     * string "3".
     */
    private JSONObject convertToJson(Bundle bundle) {
        JSONObject result = new JSONObject();

        if (bundle == null) {
            return result;
        }

        try {
            for (String k : bundle.keySet()) {
                Object o = bundle.get(k);
                if (o instanceof Bundle) {
                    result.put(k, convertToJson((Bundle) o));
                } else if (o == null) {
                    continue;
                } else {
                    result.put(k, o.toString());
                }
            }
        } catch (JSONException e) {
            // A JSONException ends the loop early, but the keys added before it are still
            // returned.
            INTLLog.w("convertToJsonString error: " + e.getMessage() + " bundle: " + bundle);
        }

        return result;
    }
}
