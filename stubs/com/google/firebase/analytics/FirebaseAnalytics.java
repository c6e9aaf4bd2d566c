/*
 * Stand-in for Firebase Analytics (not served here): each event is written to the log under the
 * tag "FirebaseAnalytics", as "logEvent: <name> <params>".
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setUserId(String id) {
        Log.i(TAG, "setUserId: " + id);
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder("{");
        if (params != null) {
            for (String key : new java.util.TreeSet<>(params.keySet())) {
                if (text.length() > 1) text.append(", ");
                text.append(key).append('=').append(params.get(key));
            }
        }
        Log.i(TAG, "logEvent: " + name + " " + text.append('}'));
    }
}
