/*
 * Stand-in for the Google Mobile Ads SDK (not served here; the ad service is not rebuilt).
 * An AdView shows a plain placeholder in its ad size: a teal box naming its ad unit. A click on
 * it is an ad click that opens the ad (the user leaves the app).
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private String adUnitId;
    /**
     * Defaults to BANNER in this stub; the real AdView throws on loadAd when no ad size was set.
     */
    private AdSize adSize = AdSize.BANNER;
    private AdListener adListener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
        setOnClickListener(v -> {
            if (adListener != null) {
                adListener.onAdClicked();
                adListener.onAdOpened();
            }
        });
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // With no listener set this stub shows no ad at all, unlike the real AdView, which
            // loads regardless.
            if (destroyed || adListener == null) return;
            LoadAdError error = LoadAdError.check(adUnitId);
            if (error != null) {
                adListener.onAdFailedToLoad(error);
                return;
            }
            removeAllViews();
            float density = getResources().getDisplayMetrics().density;
            TextView text = new TextView(getContext());
            text.setText("Test Ad " + adUnitId);
            text.setTextColor(Color.WHITE);
            text.setBackgroundColor(Color.rgb(0, 121, 107));
            text.setGravity(Gravity.CENTER);
            addView(text, new LayoutParams((int) (adSize.getWidth() * density), (int) (adSize.getHeight() * density), Gravity.CENTER));
            adListener.onAdLoaded();
        });
    }

    public void pause() { }

    public void resume() { }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
