/*
 * Callbacks for analytics events, by category and action with an optional label and value. The
 * nested listener is what NetworkUtil calls before and after each connection check.
 */
package com.common.android.listener;

import com.common.android.utils.NetworkUtil;

public interface AnalyticsListener {

    void onAnalytics(String category, String action);

    void onAnalytics(String category, String action, String label, long value);

    interface NetworkListener {
        void onPreCheck(NetworkUtil networkUtil);

        void onPostCheck(NetworkUtil networkUtil, boolean connected);
    }
}
