/*
 * Forwards the SDK's analytics calls to the TikTok Business SDK, and also acts as the
 * TikTokEventInterface whose callbacks report TikTok's init result. init proceeds only when an
 * activity exists and both TikTok app IDs are configured, and it sets this object as TikTokEvent's
 * static interface before starting TikTokEvent. Events and purchases are built with TTBaseEvent or
 * TTPurchaseEvent builders carrying xwid plus the caller's properties, then sent with
 * trackTTEvent. Login notifications, when enabled by config, record a registration or a login and
 * identify the user by openid_, while logout always calls the SDK's logout.
 */
package com.fenvitix.analytics;

import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.auth.INTLAuthResult;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.core.analytics.AnalyticsInterface;
import com.fenvitix.foundation.EmptyUtils;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;
import com.tiktok.TikTokBusinessSdk;
import com.tiktok.appevents.base.TTBaseEvent;
import com.tiktok.appevents.contents.TTContentsEvent;
import com.tiktok.appevents.contents.TTPurchaseEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TikTokAnalytics implements AnalyticsInterface,TikTokEventInterface{

    @Override
    public void init() {
        INTLLog.i("Tiktok Analytics init");
        if(INTLSDK.getActivity() == null) {
            INTLLog.e("TikTok Event SDK must execute INTLSDK.initialize() first !!!");
            return;
        }

        // Both IDs default to empty, and an empty value for either skips TikTok setup entirely
        // with an error log.
        String strAppId = INTLConfig.getConfig("TIKTOK_EVENT_APPID", "");
        String strTTAppId = INTLConfig.getConfig("TIKTOK_EVENT_TT_APPID", "");
        if(strAppId.length() > 0 && strTTAppId.length() > 0) {
            // Assigned before InitTikTokEvent, so TikTokEvent already holds this instance, whose
            // initSuccess and initFail only log, when initialization begins.
            TikTokEvent.tikTokEventInterface = this;
            TikTokEvent.InitTikTokEvent(INTLSDK.getActivity(), strAppId, strTTAppId);
            IT.reportPlugin("INTLTikTok", "1.29.02.061", "TikTok", "1.3.6","");
        } else {
            INTLLog.e("TikTok Event SDK need AppId or TTAppId, Please check INTLConfig.ini");
        }
    }

    @Override
    public void reportEvent(String seqId, String eventName, HashMap<String, String> hashParams, String extFields) {
        INTLLog.i("Tiktok  [" + seqId + "] reportEvent eventName : " + eventName + ", params : " + (hashParams != null ? hashParams.toString() : "NULL") + " extraJson : " + extFields);
        if(EmptyUtils.isEmpty(eventName)) {
            INTLLog.e("Tiktok  [ " + seqId + "] must specify the eventName");
            return;
        }
        if(INTLSDK.getActivity() == null) {
            INTLLog.e("Tiktok  [ " + seqId + "] must execute INTLSDK.initialize() first !!!");
            return;
        }
        // The caller's name becomes the TikTok event name. xwid is added before the caller's
        // properties, and extFields appears only in the log.
        TTBaseEvent.Builder eventBuilder = TTBaseEvent.newBuilder(eventName);

        String xwid = IT.getUUId();
        eventBuilder.addProperty("xwid", xwid);
        INTLLog.i("[ seqID=" + seqId + " ] xwid=" + xwid);

        if(hashParams != null) {
            Iterator<Map.Entry<String, String>> i = hashParams.entrySet().iterator();
            while(i.hasNext()) {
                Map.Entry<String, String> entry = i.next();
               eventBuilder.addProperty(entry.getKey(), entry.getValue());
            }
        }
        TTBaseEvent event = eventBuilder.build();
        TikTokBusinessSdk.trackTTEvent(event);
    }

    @Override
    public void reportRevenue(String seqId, String eventName, String currencyType, String strValue, HashMap<String, String> hashParams, String extFields){
        INTLLog.i("Tiktok [ " + seqId + " ] reportRevenue eventName : " + eventName + ", currency : " + currencyType + ", value : " + strValue + ", params : " + (hashParams != null ? hashParams.toString() : "NULL") + ", extraJson : " + extFields);
        if(EmptyUtils.isEmpty(eventName)) {
            INTLLog.e("Tiktok  [ " + seqId + "] must specify the eventName");
            return;
        }
        if(INTLSDK.getActivity() == null) {
            INTLLog.e("Tiktok  [ " + seqId + "] must execute INTLSDK.initialize() first !!!");
            return;
        }

        // eventName is checked and logged but never given to the purchase builder, so every
        // revenue report is sent as a TTPurchaseEvent.
        TTContentsEvent.Builder eventBuilder = TTPurchaseEvent.newBuilder();

        String xwid = IT.getUUId();
        eventBuilder.addProperty("xwid", xwid);
        INTLLog.i("[ seqID=" + seqId + " ] xwid=" + xwid);

        eventBuilder.addProperty("currency",currencyType);
        // The amount is passed on as the given string, e.g. "9.99", with no parsing here, unlike
        // the Facebook and Firebase channels.
        eventBuilder.addProperty("value",strValue);

        if(hashParams != null) {
            Iterator<Map.Entry<String, String>> i = hashParams.entrySet().iterator();
            while(i.hasNext()) {
                Map.Entry<String, String> entry = i.next();
                eventBuilder.addProperty(entry.getKey(), entry.getValue());
            }
        }

        TTBaseEvent event = eventBuilder.build();
        TikTokBusinessSdk.trackTTEvent(event);
    }

    @Override
    public String getUAID() {
        INTLLog.i("Tiktok getUAID");
        // This channel's UAID is the TikTok SDK's current session ID.
        return TikTokBusinessSdk.getSessionID();
    }

    @Override
    public void onLoginNotify(INTLAuthResult authResult) {
        INTLLog.i("onLoginNotify, authResult : " + authResult);

        boolean bFirstLogin = false;

        // Off unless ANALYTICS_AUTH_REPORT_ENABLE is set in the INTL project config, and when it
        // is off neither the event nor identify runs.
        if(!INTLConfig.getBool("ANALYTICS_AUTH_REPORT_ENABLE", false, INTLConfig.PROJECT_INTL)){
            INTLLog.i("ANALYTICS_AUTH_REPORT_ENABLE is false");
            return;
        }

        // Only the exact value 1 counts as a first login and records a registration, while any
        // other value, such as 0 or 2, records a login.
        if (authResult.first_login_ == 1) {
            bFirstLogin = true;
        }
        INTLLog.i("first_login_ : " + authResult.first_login_);
        if (bFirstLogin) {
            TikTokEvent.trackRegistrationEvent();
        } else {
            TikTokEvent.trackLoginEvent();
        }

        // Ties the TikTok user to openid_ with the other three identity fields left null, and runs
        // after the registration or login event.
        TikTokBusinessSdk.identify(authResult.openid_, null, null, null);
    }

    @Override
    public void onLogoutNotify() {
        // Not gated by ANALYTICS_AUTH_REPORT_ENABLE, so logout reaches TikTok even when login
        // reporting is off.
        TikTokBusinessSdk.logout();
    }


    @Override
    public void initSuccess(TikTokBusinessSdk.TTConfig ttConfig){
        INTLLog.i("Tiktok initSuccess");
    }

    @Override
    public void initFail(int code, String msg){
        INTLLog.e("Tiktok initFail code:" + code + ",msg:" + msg);
    }
}
