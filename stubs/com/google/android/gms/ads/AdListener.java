/*
 * Stand-in for the Google Mobile Ads SDK (not served here; the ad service is not rebuilt).
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() { }

    public void onAdFailedToLoad(LoadAdError error) { }

    public void onAdOpened() { }

    public void onAdClicked() { }

    public void onAdClosed() { }
}
