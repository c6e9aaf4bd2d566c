/*
 * The app's callbacks for ad events by AdType. AdUnit, for one, reports loads, failures and clicks
 * through it, and onRewarded carries the reward's item name, its amount and whether it was
 * skipped.
 */
package com.common.android.ads.listener;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;

public interface AdsListener {
    void onAdsLoaded(AdType type);

    void onAdsFailed(AdType type, AdsErrorCode errorCode);

    void onAdsClicked(AdType type);

    void onAdsExpanded(AdType type);

    void onAdsCollapsed(AdType type);

    void onRewarded(String itemName, int amount, boolean skipped);
}
