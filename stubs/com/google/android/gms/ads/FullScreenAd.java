/*
 * Stand-in for the Google Mobile Ads SDK (not served here; the ad service is not rebuilt).
 * A full-screen ad shows as a dialog that the user closes; a click on its text is an ad click.
 * Interstitial and rewarded ads share it.
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

public abstract class FullScreenAd {
    private final String adUnitId;
    private FullScreenContentCallback callback;

    protected FullScreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /**
     * Loads on the main looper: the ad or the error reaches exactly one of the two callbacks.
     */
    protected static <T> void load(String adUnitId, java.util.function.Function<String, T> create,
                                   java.util.function.Consumer<T> loaded, java.util.function.Consumer<LoadAdError> failed) {
        new Handler(Looper.getMainLooper()).post(() -> {
            LoadAdError error = LoadAdError.check(adUnitId);
            if (error != null) failed.accept(error);
            else loaded.accept(create.apply(adUnitId));
        });
    }

    protected AlertDialog.Builder dialog(Activity activity, String title) {
        return new AlertDialog.Builder(activity).setTitle(title).setMessage("Test Ad " + adUnitId)
                .setCancelable(false)
                .setOnDismissListener(d -> {
                    if (callback != null) callback.onAdDismissedFullScreenContent();
                });
    }

    /**
     * Shows the same ad again on every call, unlike the real SDK, which fails a second show.
     */
    protected void show(AlertDialog dialog) {
        dialog.show();
        dialog.findViewById(android.R.id.message).setOnClickListener(v -> {
            if (callback != null) callback.onAdClicked();
        });
        if (callback != null) callback.onAdShowedFullScreenContent();
    }
}
