package com.common.android.ads.platform.multiple;

/**
 * An interstitial manager, as its slots see it.
 */
public interface AdPlatform {
    /**
     * A slot reports each event of its ad to its manager through these.
     */
    void onAdShowing(AdUnitSlot slot);

    void onAdDismissed(AdUnitSlot slot);

    void onAdFailed(AdUnitSlot slot);

    void onAdError(AdUnitSlot slot, String errorMessage);
}
