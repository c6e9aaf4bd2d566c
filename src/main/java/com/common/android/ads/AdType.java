/*
 * Each type is a distinct power of two, so several can be OR-ed into one mask and tested bit by
 * bit, with AdTypeNone as 0.
 */
package com.common.android.ads;

/**
 * Ad types, valued as the AdsManager.AD_* bits.
 */
public enum AdType {
    AdTypeNone(0),
    AdTypeBannerAds(1),
    AdTypeRectAds(2),
    AdTypeInterstitialAds(4),
    AdTypeHouseInterstitialAds(8),
    AdTypeRewardedAds(16),
    AdTypeNativeAds(32);

    private final int value;

    AdType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
