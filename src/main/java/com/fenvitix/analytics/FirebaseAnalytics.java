/*
 * Forwards the SDK's analytics calls to Firebase Analytics. init stores the Firebase instance in
 * the static mFirebaseAnalytics and starts asynchronous fetches of the app instance ID and the
 * installation ID. It then registers a one-shot listener for a deferred deep link written to
 * shared preferences and, if config allows, reports channel_start. Report and consent methods
 * build their data locally but only log an error while mFirebaseAnalytics is null. The two IDs are
 * written to fields from completion callbacks, so getInstanceID, getInstallationID and getUAID
 * return whatever has arrived so far and start another fetch when it is still missing.
 */
package com.fenvitix.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.auth.INTLAuthResult;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.api.deeplink.INTLDeepLink;
import com.fenvitix.core.analytics.AnalyticsInterface;
import com.fenvitix.foundation.EmptyUtils;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseAnalytics implements AnalyticsInterface {
    /**
     * Static and public, so all instances share whatever the latest init assigned, and it stays
     * null until init runs. The report and consent methods check it before sending.
     */
    public static com.google.firebase.analytics.FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Substituted when a report gets a null or empty event name, so such events are still sent
     * rather than dropped.
     */
    private static final String DEFAULT_EVENT_NAME = "default_event";
    /**
     * Written only by getInstanceIdAsync's callback on success, and null until then.
     */
    private String mInstanceId;
    /**
     * Written only by getInstallationIdAsync's callback on success, and null until then.
     */
    private String mInstallationId;
    /**
     * Kept so the deep link listener can unregister itself from the same preferences object it was
     * registered on.
     */
    private SharedPreferences mPreference;
    // Preferences hold their listeners weakly, so the deep link listener is kept here.
    private SharedPreferences.OnSharedPreferenceChangeListener mDeepLinkListener;

    @Override
    public void init() {
        INTLLog.i("Firebase Report init start");
        // Must be assigned before getInstanceIdAsync, which dereferences this field, or the first
        // init would throw a NullPointerException.
        mFirebaseAnalytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(INTLSDK.getActivity().getApplicationContext());

        getInstanceIdAsync();
        getInstallationIdAsync();

        //deep link handler
        fetchDeferredDeepLink();

        IT.reportPlugin("INTLFirebase", "21.0.0", "Firebase", "22.2.0","");

        //channel start report
        if (INTLConfig.getConfig("ANALYTICS_CHANNEL_START_ENABLE", true)) {
            INTLLog.i("[AnalyticsFirebase]: channel start invoked");
            // mFirebaseAnalytics is already set at this point, so this channel_start event is
            // logged carrying only xwid.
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
        INTLLog.i("[" + seqId + "] reportEvent eventName : " + eventName + ", params : " + (hashParams != null ? hashParams.toString() : "NULL") + " extraJson : " + extFields);
        // A missing name is replaced with DEFAULT_EVENT_NAME rather than ending the call.
        if (!EmptyUtils.isNonEmpty(eventName)) {
            INTLLog.e("eventName is null");
            eventName = DEFAULT_EVENT_NAME;
        }

        Bundle params = new Bundle();

        String xwid = IT.getUUId();
        // Set before the caller's entries, so a caller key named xwid overwrites it.
        params.putString("xwid", xwid);
        INTLLog.i("[ seqID=" + seqId + " ] xwid=" + xwid);

        if (hashParams != null) {
            Iterator<Map.Entry<String, String>> i = hashParams.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<String, String> entry = i.next();
                params.putString(entry.getKey(), entry.getValue());
            }
        }

        // The bundle is built even when Firebase is not ready, in which case the event is lost and
        // only an error is logged. extFields is used only in the log line at the top.
        if (mFirebaseAnalytics == null) {
            INTLLog.e("Firebase cannot reportEvent, init first please");
        } else {
            mFirebaseAnalytics.logEvent(eventName, params);
        }
    }

    @Override
    public void reportRevenue(String seqId, String eventName, String currencyType, String strValue,
                              HashMap<String, String> hashParams, String extFields) {
        INTLLog.i("[" + seqId + "] reportRevenue eventName : " + eventName + ", params : " + (hashParams != null ? hashParams.toString() : "NULL") + " extraJson : " + extFields);
        if (!EmptyUtils.isNonEmpty(eventName)) {
            INTLLog.e("eventName is null");
            eventName = DEFAULT_EVENT_NAME;
        }

        Bundle params = new Bundle();

        String xwid = IT.getUUId();
        params.putString("xwid", xwid);
        INTLLog.i("[ seqID=" + seqId + " ] xwid=" + xwid);

        if (hashParams != null) {
            Iterator<Map.Entry<String, String>> i = hashParams.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<String, String> entry = i.next();
                params.putString(entry.getKey(), entry.getValue());
            }
        }

        // Put after the caller's entries, so these two keys overwrite any caller values named
        // currency or value. Example: strValue "2.50" is stored as the double 2.5, while a
        // non-numeric or null string makes parseDouble throw before anything is logged.
        params.putString("currency", currencyType);
        params.putDouble("value", Double.parseDouble(strValue));

        if (mFirebaseAnalytics == null) {
            INTLLog.e("Firebase cannot reportRevenue, init first please");
        } else {
            mFirebaseAnalytics.logEvent(eventName, params);
        }
    }

    @Override
    public void setConsent(String resultJson) {
        try {
            INTLLog.i("FirebaseAnalytics setConsent: resultJson = " + resultJson);
            // Each recognized JSON key maps to a Firebase consent type, and the value "denied"
            // gives DENIED while any other value gives GRANTED. Example:
            // {"ad_storage":"denied","analytics_storage":"granted"} yields AD_STORAGE=DENIED and
            // ANALYTICS_STORAGE=GRANTED. Unknown keys are ignored, and types absent from the JSON
            // are absent from the map.
            JSONObject jsonObject = new JSONObject(resultJson);
            Map<com.google.firebase.analytics.FirebaseAnalytics.ConsentType, com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus> consentMap = new EnumMap<>(com.google.firebase.analytics.FirebaseAnalytics.ConsentType.class);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = jsonObject.getString(key);
                com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus status = com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus.GRANTED;
                if (value.equals("denied")) {
                    status = com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus.DENIED;
                }

                if (key.equals("ad_storage")) {
                    consentMap.put(com.google.firebase.analytics.FirebaseAnalytics.ConsentType.AD_STORAGE, status);
                } else if (key.equals("analytics_storage")) {
                    consentMap.put(com.google.firebase.analytics.FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, status);
                } else if (key.equals("ad_user_data")) {
                    consentMap.put(com.google.firebase.analytics.FirebaseAnalytics.ConsentType.AD_USER_DATA, status);
                } else if (key.equals("ad_personalization")) {
                    consentMap.put(com.google.firebase.analytics.FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, status);
                }

            }
            INTLLog.i("FirebaseAnalytics setConsent: consentMap = " + consentMap);
            if (mFirebaseAnalytics == null) {
                INTLLog.e("Firebase cannot setConsent, init first please");
            } else {
                mFirebaseAnalytics.setConsent(consentMap);
            }
        } catch (JSONException e) {
            // Malformed JSON aborts before setConsent is reached, so no consent change is sent to
            // Firebase.
            INTLLog.i("FirebaseAnalytics Parsing json error: " + e);
        }
    }


    /**
     * An empty ID starts another fetch, once init has run, but returns at once with the current
     * value, which may be null. The new ID only shows up on a later call.
     */
    public String getInstanceID(String seqId){
        if (EmptyUtils.isEmpty(mInstanceId) && mFirebaseAnalytics != null) {
            getInstanceIdAsync();
        }
        INTLLog.i("[ "+seqId+"] INTLFirebase getInstanceID is: " +mInstanceId);
        return mInstanceId;
    }

    @Override
    public String getUAID() {
        INTLLog.i("Firebase getUAID");
        // Both getters may start a new fetch but return the current field values immediately.
        String firebase_instance_id = getInstanceID("");
        String firebase_installation_id = getInstallationID("");
        String UAID_firebase = "";
        if (!EmptyUtils.isEmpty(firebase_instance_id) && !EmptyUtils.isEmpty(firebase_installation_id)) {
            INTLLog.i("Firebase getUAID success");
            // Example: instance ID "a1" and installation ID "b2" give "a1,b2". If either is still
            // null or empty the result is "", so calls made before both callbacks have run return
            // "".
            UAID_firebase = firebase_instance_id + "," + firebase_installation_id;
        }
        return UAID_firebase;
    }

    private void getInstanceIdAsync() {
        // The result is stored only on success, and a failure leaves mInstanceId unchanged, so a
        // later getInstanceID call starts another fetch.
        mFirebaseAnalytics.getAppInstanceId().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (task.isSuccessful()) {
                    mInstanceId = task.getResult();
                } else {
                    INTLLog.e("Firebase: Unable to get Instance ID");
                }
            }
        });
    }

    public String getInstallationID(String seqId){
        // There is no mFirebaseAnalytics check here, since the fetch goes through
        // FirebaseInstallations.getInstance() rather than that field.
        if (EmptyUtils.isEmpty(mInstallationId)) {
            getInstallationIdAsync();
        }
        INTLLog.i("[ "+seqId+"] INTLFirebase getInstallationID is: " +mInstallationId);
        return mInstallationId;
    }

    private void getInstallationIdAsync() {
        FirebaseInstallations.getInstance().getId().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (task.isSuccessful()) {
                    mInstallationId = task.getResult();
                } else {
                    INTLLog.e("Firebase: Unable to get Installation ID");
                }
            }
        });
    }

    private void fetchDeferredDeepLink() {
        // Watches this preferences file for the "deeplink" key. SharedPreferences only reports
        // writes made after registration, so a value already stored when init runs is not read by
        // this code.
        mPreference = INTLSDK.getActivity().getSharedPreferences("google.analytics.deferred.deeplink.prefs", Context.MODE_PRIVATE);

        mDeepLinkListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                INTLLog.w("Deep link changed");
                // Changes to other keys in the file are logged and otherwise ignored.
                if ("deeplink".equals(key)) {
                    // Unregistering before forwarding makes the listener one-shot, so later
                    // rewrites of the key are not passed on.
                    mPreference.unregisterOnSharedPreferenceChangeListener(this);

                    // The value is null if the key was removed, and it is passed to
                    // INTLDeepLink.receive unchanged.
                    String deeplink = sharedPreferences.getString(key, null);
                    INTLLog.w("Deep link retrieved: " + deeplink);

                    INTLDeepLink.receive(deeplink, "Firebase", true, "");
                }
            }
        };
        mPreference.registerOnSharedPreferenceChangeListener(mDeepLinkListener);

    }
}
