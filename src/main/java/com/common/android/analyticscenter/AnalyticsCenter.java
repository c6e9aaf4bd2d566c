/*
 * Singleton that forwards the SDK's and the app's events to Firebase Analytics. startSession gets
 * the Firebase instance only when the types bit set includes 64. Every sendEvent variant builds a
 * Bundle and goes through sendEvent2Firebase, which drops the event when no session was started or
 * when remote config excludes its name. Debug mode and the store value are only logged at session
 * start.
 */
package com.common.android.analyticscenter;

import android.content.Context;
import android.os.Bundle;

import com.common.android.base.BaseInternalManager;
import com.common.android.utils.TLog;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Sends the SDK's and the app's events to the analytics services of the session. types is a bit
 * set; 64 is Firebase.
 */
public class AnalyticsCenter {
    private static final String TAG = "AnalyticsCenter";
    public static final int TYPE_FIREBASE = 64;
    private static AnalyticsCenter instance;

    private boolean debugMode = false;
    /**
     * Only used in the startSession log line.
     */
    private int plateform;
    private FirebaseAnalytics firebaseAnalytics;

    public static synchronized AnalyticsCenter getInstace() {
        if (instance == null) {
            instance = new AnalyticsCenter();
        }
        return instance;
    }

    public static void destroy() {
        instance = null;
    }

    public void setDebugMode(boolean debug) {
        this.debugMode = debug;
    }

    public void setPlateform(int plateform) {
        this.plateform = plateform;
    }

    public void startSession(Context context, int types) {
        // A bit test, so types 65 starts Firebase and types 1 does not. Without it,
        // firebaseAnalytics stays null and every event is dropped.
        if ((types & TYPE_FIREBASE) == TYPE_FIREBASE) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }
        TLog.d(TAG, "startSession: types = " + types + ", store = " + plateform + ", debug = " + debugMode);
    }

    /**
     * The category is used as the Firebase event name, and the action is sent as the "action"
     * parameter.
     */
    public void sendEvent(String category, String action) {
        Bundle params = new Bundle();
        params.putString("action", action);
        sendEvent2Firebase(category, params);
    }

    public void sendEvent(String category, String action, String label, long value) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("label", label);
        params.putLong("value", value);
        sendEvent2Firebase(category, params);
    }

    public void sendAdsEvents(String eventName, String type) {
        Bundle params = new Bundle();
        params.putString("ad_type", type);
        sendEvent2Firebase(eventName, params);
    }

    public void sendAdsEventsWithExtra(String eventName, String type, Bundle data) {
        // The caller's bundle is copied, so adding ad_type does not change it.
        Bundle params = new Bundle(data);
        params.putString("ad_type", type);
        sendEvent2Firebase(eventName, params);
    }

    /**
     * Dropped, with a log line, when no Firebase session was started or when the remote config's
     * comma-separated exclude_events names it.
     */
    public void sendEvent2Firebase(String eventName, Bundle data) {
        if (firebaseAnalytics == null) {
            TLog.w(TAG, "no analytics session, event dropped: " + eventName);
            return;
        }
        // Read on every call, so a change in the config applies to the next event. A null value
        // excludes nothing, and names are trimmed and matched exactly: "a, b" excludes events a
        // and b.
        String excluded = BaseInternalManager.getLocalValue("exclude_events");
        for (String name : excluded == null ? new String[0] : excluded.split(",")) {
            if (name.trim().equals(eventName)) {
                TLog.d(TAG, "excluded event dropped: " + eventName);
                return;
            }
        }
        firebaseAnalytics.logEvent(eventName, data);
    }
}
