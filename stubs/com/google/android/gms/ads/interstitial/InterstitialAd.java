/*
 * Stand-in for the Google Mobile Ads SDK (not served here; the ad service is not rebuilt).
 * The interstitial's dialog has one button, Close.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;

public class InterstitialAd extends FullScreenAd {

    private InterstitialAd(String adUnitId) {
        super(adUnitId);
    }

    /**
     * Ignores context and request; the real load uses both.
     */
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        load(adUnitId, InterstitialAd::new, callback::onAdLoaded, callback::onAdFailedToLoad);
    }

    public void show(Activity activity) {
        show(dialog(activity, "Interstitial").setPositiveButton("Close", null).create());
    }
}
