package com.common.android.ads.listener;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;

/**
 * An AdsListener that also hears which ad object (banner unit or interstitial slot) an event came
 * from. An expanded ad is reported here in place of onAdsExpanded.
 */
public interface ExtendedAdsListener extends AdsListener {
    void onAdsLoadedWithInfo(AdType type, Object adObject);

    /**
     * AdUnit calls this before onAdsFailed, so an extended listener hears both for a single
     * failure.
     */
    void onAdsFailedWithInfo(AdType type, AdsErrorCode errorCode, Object adObject);

    void onAdsClickedWithInfo(AdType type, Object adObject);

    void onAdsExpandedWithInfo(AdType type, Object adObject);

    void onAdsCollapsedWithInfo(AdType type, Object adObject);
}
