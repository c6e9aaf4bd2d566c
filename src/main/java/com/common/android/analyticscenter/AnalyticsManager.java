package com.common.android.analyticscenter;

/**
 * The analytics module's entry for the game engine; its events go through AnalyticsCenter.
 */
public class AnalyticsManager {
    private static AnalyticsManager instance;

    public static synchronized AnalyticsManager getInstance() {
        if (instance == null) {
            instance = new AnalyticsManager();
        }
        return instance;
    }

    /**
     * Only clears the singleton; the next getInstance creates a new one.
     */
    public static void destroy() {
        instance = null;
    }
}
