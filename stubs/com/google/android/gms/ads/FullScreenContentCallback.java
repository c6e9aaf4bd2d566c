/*
 * Stand-in for the Google Mobile Ads SDK (not served here; the ad service is not rebuilt).
 */
package com.google.android.gms.ads;

/**
 * Unlike the real class, this stub has no failed-to-show or impression callback.
 */
public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() { }

    public void onAdDismissedFullScreenContent() { }

    public void onAdClicked() { }
}
