package com.common.android.ads.platform.multiple;

/**
 * The banner manager, as its units see it.
 */
public interface BannerAdHost {
    /**
     * Each call names its unit, so one host can serve several units.
     */
    void onAdLoaded(AdUnit adUnit);

    void onAdFailed(AdUnit adUnit, String message);

    void onAdOpened(AdUnit adUnit);

    void onAdClicked(AdUnit adUnit);

    void onAdClosed(AdUnit adUnit);
}
