package com.common.android.ads.listener;

import java.util.HashMap;

/**
 * Hears ad events as analytics: a map with Category, Action and Label.
 */
public interface AdsAnalyticsListener {
    /**
     * Values are typed Object, so a value need not be a String.
     */
    void onAdsAnalytics(HashMap<String, Object> map);
}
