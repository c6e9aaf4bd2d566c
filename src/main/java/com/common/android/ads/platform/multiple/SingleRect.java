/*
 * A FrameLayout that holds one medium-rectangle AdView for a single ad unit. load creates and
 * attaches the AdView on its first call and reuses it afterwards, while the loading and loaded
 * flags prevent overlapping or repeat loads. Each step is reported through report, to the ads
 * event stream and to the analytics listener when one is set, and then to the ads listener. pause
 * and resume forward to the AdView. In this class only setInterrupted can clear the interrupted
 * flag that destroy sets.
 */
package com.common.android.ads.platform.multiple;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;
import com.common.android.ads.base.AdsEvents;
import com.common.android.ads.listener.AdsAnalyticsListener;
import com.common.android.ads.listener.AdsListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.HashMap;

/**
 * A rect ad's view: one medium rectangle, loaded directly (not through AdsManager's queues).
 */
public class SingleRect extends FrameLayout {
    private final String adId;
    private final int adType;
    private AdView adView;
    /**
     * Once true, load becomes a no-op; only destroy sets it back to false.
     */
    private boolean loaded = false;
    private boolean loading = false;
    private boolean interrupted = false;
    private AdsListener listener;
    private AdsAnalyticsListener analyticsListener;

    public SingleRect(Context context, AdUnitParser parser) {
        super(context);
        this.adId = parser.getAdId();
        this.adType = parser.getAdType();
    }

    public String getAdId() {
        return adId;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setListeners(AdsListener listener, AdsAnalyticsListener analyticsListener) {
        this.listener = listener;
        this.analyticsListener = analyticsListener;
    }

    public void setInterrupted(boolean interrupted) {
        this.interrupted = interrupted;
    }

    /**
     * The event name is the lowercased action, so "Request" sends ad_request. The analytics map
     * carries Category Ads, Action Rect_Request and the ad id as Label, and a null id becomes
     * "null".
     */
    private void report(String action) {
        AdsEvents.sendAdsEvent("ad_" + action.toLowerCase(), AdType.AdTypeRectAds.name());
        if (analyticsListener != null) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("Category", "Ads");
            map.put("Action", "Rect_" + action);
            map.put("Label", String.valueOf(adId));
            analyticsListener.onAdsAnalytics(map);
        }
    }

    public void load() {
        // Skips while interrupted, while a load is in flight or once an ad has loaded.
        if (interrupted || loading || loaded) return;
        loading = true;
        report("Request");
        // Only types 1 and 5 are loaded. Any other type fails before any AdView is created, and
        // loading is reset here because no callback will do it.
        if (adType != 1 && adType != 5) {
            loading = false;
            if (listener != null) listener.onAdsFailed(AdType.AdTypeRectAds, AdsErrorCode.UNSUPPORTED_AD_TYPE);
            return;
        }
        // The AdView and its listener are created once and added to this layout, centered at its
        // natural size.
        if (adView == null) {
            adView = new AdView(getContext());
            adView.setAdUnitId(adId);
            adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    loading = false;
                    loaded = true;
                    report("Loaded");
                    if (listener != null) listener.onAdsLoaded(AdType.AdTypeRectAds);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    loading = false;
                    report("Failed");
                    if (listener != null) listener.onAdsFailed(AdType.AdTypeRectAds, AdsErrorCode.fromNetworkCode(error.getCode()));
                }

                @Override
                public void onAdClicked() {
                    report("Clicked");
                    if (listener != null) listener.onAdsClicked(AdType.AdTypeRectAds);
                }
            });
            addView(adView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        // Each call issues a fresh request on the same AdView.
        adView.loadAd(new AdRequest.Builder().build());
    }

    public void pause() {
        if (adView != null) adView.pause();
    }

    public void resume() {
        if (adView != null) adView.resume();
    }

    public void destroy() {
        // Blocks all further load calls and marks the view as not loaded before releasing the
        // AdView.
        interrupted = true;
        loaded = false;
        if (adView != null) adView.destroy();
    }
}
