// Stand-in for Firebase Analytics. The served library (24.0.0) can't do its job here: on this JVM
// its measurement thread dies with a VerifyError, so events are lost and the app instance id is
// null, and it needs its measurement service bound by the OS. This keeps the logged events, the
// consent and one app instance id per install, and writes each event as a log line (tag
// FirebaseAnalytics).
package com.google.firebase.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FirebaseAnalytics {
    public static final String LOG_TAG = "FirebaseAnalytics";
    private final SharedPreferences state;
    public final List<LoggedEvent> events = new ArrayList<>();
    public final Map<ConsentType, ConsentStatus> consent = new EnumMap<>(ConsentType.class);

    public record LoggedEvent(String name, Bundle params) {
        @Override
        public String toString() {
            StringBuilder event = new StringBuilder(name);
            for (String key : params.keySet()) {
                event.append(' ').append(key).append('=').append(params.get(key));
            }
            return event.toString();
        }
    }

    public enum ConsentType { AD_STORAGE, ANALYTICS_STORAGE, AD_USER_DATA, AD_PERSONALIZATION }

    public enum ConsentStatus { GRANTED, DENIED }

    private FirebaseAnalytics(Context context) {
        state = context.getSharedPreferences("firebase_analytics", Context.MODE_PRIVATE);
    }

    public static FirebaseAnalytics getInstance(Context context) {
        // A new instance is made on each call here, so events and consent are per instance; the
        // library returns one shared instance.
        return new FirebaseAnalytics(context);
    }

    public void logEvent(String name, Bundle params) {
        // Any name is taken here; the library rejects names over 40 characters or with reserved
        // prefixes.
        LoggedEvent event = new LoggedEvent(name, new Bundle(params));
        events.add(event);
        Log.i(LOG_TAG, "event " + event);
    }

    public void setConsent(Map<ConsentType, ConsentStatus> consentSettings) {
        consent.putAll(consentSettings);
        Log.i(LOG_TAG, "consent " + consent);
    }

    public synchronized Task<String> getAppInstanceId() {
        String id = state.getString("app_instance_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            state.edit().putString("app_instance_id", id).apply();
        }
        return Tasks.forResult(id);
    }
}
