/*
 * Singleton bridge for the Cocos2d-x side whose methods pass straight through to the
 * AnalyticsCenter singleton, so debug mode, store value and session set here are the same ones
 * Java callers use.
 */
package com.common.android.analyticscenter;

import android.content.Context;

/**
 * Cocos2d-x side of AnalyticsCenter: the session and events are the Java AnalyticsCenter's.
 */
public class AnalyticsCenterJni {
    private static AnalyticsCenterJni instance;

    public static synchronized AnalyticsCenterJni getInstace() {
        if (instance == null) {
            instance = new AnalyticsCenterJni();
        }
        return instance;
    }

    public void setDebugMode(boolean debug) {
        AnalyticsCenter.getInstace().setDebugMode(debug);
    }

    public void setPlateform(int plateform) {
        AnalyticsCenter.getInstace().setPlateform(plateform);
    }

    /**
     * types is the same bit set AnalyticsCenter tests, so only the Firebase bit has an effect.
     */
    public void startSession(Context context, int types) {
        AnalyticsCenter.getInstace().startSession(context, types);
    }
}
