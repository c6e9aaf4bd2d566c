/*
 * A banner unit moves through request, queue, load and show. requestAd marks it requesting and
 * hands it to AdsManager's queue; the queue later calls tryRemoveFromQueue, which posts load to
 * the main thread, and the ad network's callbacks update the flags, notify the app listener and
 * report to the BannerAdHost. showAd moves the unit's single AdView into the shared container.
 * paused holds off queued loads, stopped drops requests until recoveryRequests, and destroy
 * detaches and frees the view.
 */
package com.common.android.ads.platform.multiple;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;
import com.common.android.ads.AdsManager;
import com.common.android.ads.base.AdsEvents;
import com.common.android.ads.base.BaseBanner;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.listener.ExtendedAdsListener;
import com.common.android.ads.view.MkAdContainer;
import com.common.android.base.application.BaseApplication;
import com.common.android.utils.TLog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.List;

/**
 * One banner ad unit. A request waits in AdsManager's queues; the queue tick hands it to the ad
 * network (tryRemoveFromQueue). Units of one id and type are equal.
 */
public class AdUnit {
    private static final String LOG_TAG = "BannerLog";
    private final Context context;
    private BaseBanner banner;
    private BannerAdHost host;
    private AdsListener listener;
    private int adType;
    private String adId;
    private String extraId;
    private String prefix;
    /**
     * All sibling units; only the list's size is used here, passed along with each queued request.
     */
    private List<AdUnit> adUnits;
    private MkAdContainer container;
    /**
     * Counted in milliseconds, since isExpired compares it with wall-clock differences.
     */
    private int refreshInterval;
    /**
     * Zero-based; logs print it plus one, so index 0 appears as Ad_1.
     */
    private int index;

    private AdView adView;
    /**
     * True from requestAd until the network reports a load or a failure; recoveryRequests queues a
     * request only when neither this flag nor loaded is set.
     */
    private boolean requesting = false;
    private boolean loaded = false;
    private boolean paused = false;
    /**
     * Set by stop and destroy and cleared only by recoveryRequests; while it is set, requests,
     * queue handoffs and loads are all dropped.
     */
    private boolean stopped = false;
    private long loadedTime = 0;

    private AdUnit(Context context) {
        this.context = context;
    }

    public String getId() {
        return adId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getAdType() {
        return adType;
    }

    public boolean isRequesting() {
        return requesting;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /**
     * A loaded ad expires after the refresh interval, so each unit reloads once per interval.
     */
    public boolean isExpired() {
        // For example, a unit loaded at time T with an interval of 30000 stays fresh until T plus
        // 30 s and is expired after that; a unit that is not loaded is never expired.
        return loaded && System.currentTimeMillis() - loadedTime > refreshInterval;
    }

    public boolean isActive() {
        return !paused;
    }

    public void setAdsListener(AdsListener listener) {
        this.listener = listener;
    }

    /**
     * Queues a request; the queue tick hands it to the network.
     */
    public void requestAd(String reason) {
        // A stopped unit is not queued and keeps its requesting flag as it was.
        if (stopped) return;
        TLog.d(LOG_TAG, "Ad_" + (index + 1) + " request: " + reason);
        requesting = true;
        AdsManager.getInstance().cacheToQueue(adUnits.size(), this);
    }

    /**
     * Starts the load and returns true, or false while the unit is paused or stopped.
     */
    public boolean tryRemoveFromQueue(int fromQueue) {
        // Returns false while paused or stopped, before the request event is sent, so no load
        // starts.
        if (paused || stopped) return false;
        AdsEvents.sendAdsEvent("ad_request", AdType.AdTypeBannerAds.name());
        // Only types 1 and 5 load. Any other type is reported as UNSUPPORTED_AD_TYPE and still
        // returns true, like a started load.
        if (adType != 1 && adType != 5) {
            onFailed(AdsErrorCode.UNSUPPORTED_AD_TYPE, "unsupported ad type " + prefix);
            return true;
        }
        // The queue tick runs on a pool thread; the view is made and loaded on the main thread.
        BaseApplication.runOnUiThread(this::load);
        return true;
    }

    private void load() {
        if (stopped) return;
        // The AdView and its listener are built once and reused, so later requests reload the same
        // view.
        if (adView == null) {
            adView = new AdView(context);
            adView.setAdUnitId(adId);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The flags and load time are set before any listener runs, so code called
                    // from these callbacks already sees the unit as loaded.
                    requesting = false;
                    loaded = true;
                    loadedTime = System.currentTimeMillis();
                    AdsEvents.sendAdsEvent("ad_loaded", AdType.AdTypeBannerAds.name());
                    if (listener != null) listener.onAdsLoaded(AdType.AdTypeBannerAds);
                    host.onAdLoaded(AdUnit.this);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    onFailed(AdsErrorCode.fromNetworkCode(error.getCode()), error.getMessage());
                }

                @Override
                public void onAdOpened() {
                    host.onAdOpened(AdUnit.this);
                }

                @Override
                public void onAdClicked() {
                    AdsEvents.sendAdsEvent("ad_click", AdType.AdTypeBannerAds.name());
                    if (listener != null) listener.onAdsClicked(AdType.AdTypeBannerAds);
                    host.onAdClicked(AdUnit.this);
                }

                @Override
                public void onAdClosed() {
                    host.onAdClosed(AdUnit.this);
                }
            });
        }
        adView.loadAd(new AdRequest.Builder().build());
    }

    private void onFailed(AdsErrorCode code, String message) {
        requesting = false;
        TLog.d(LOG_TAG, "Ad_" + (index + 1) + " failed: " + message);
        // An ExtendedAdsListener hears the failure twice: first with this unit as the ad object,
        // then through the plain callback.
        if (listener instanceof ExtendedAdsListener) ((ExtendedAdsListener) listener).onAdsFailedWithInfo(AdType.AdTypeBannerAds, code, this);
        if (listener != null) listener.onAdsFailed(AdType.AdTypeBannerAds, code);
        host.onAdFailed(this, message);
    }

    /**
     * Puts the loaded ad into the container, in place of the others.
     */
    public void showAd(String reason) {
        if (adView == null || !loaded) return;
        // The view is moved only when it sits outside the container; otherwise it stays where it
        // is and is only brought forward.
        if (adView.getParent() != container) {
            if (adView.getParent() != null) ((ViewGroup) adView.getParent()).removeView(adView);
            container.addView(adView);
        }
        adView.setVisibility(View.VISIBLE);
        // Units share one container, so bringing this view to the front makes it the one drawn
        // over the others.
        adView.bringToFront();
        banner.setShown(true);
        TLog.d(LOG_TAG, "Ad_" + (index + 1) + " shown: " + reason);
        AdsEvents.sendAdsEvent("ad_show", AdType.AdTypeBannerAds.name());
    }

    public void hideAd(String reason) {
        if (adView != null) {
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * Clears only the loaded flag; the view stays attached and isExpired turns false.
     */
    public void resetAd() {
        loaded = false;
    }

    public void handleClick() {
        requestAd("clicked");
    }

    public void pause() {
        paused = true;
        if (adView != null) adView.pause();
    }

    public void resume() {
        paused = false;
        if (adView != null) adView.resume();
    }

    public void stop() {
        stopped = true;
    }

    public void recoveryRequests() {
        stopped = false;
        if (!loaded && !requesting) {
            requestAd("recovery");
        }
    }

    public void destroy() {
        stopped = true;
        // stopped is set first, so a load already posted to the main thread returns early; the
        // unit leaves the queue before its view is freed.
        AdsManager.getInstance().removeFromQueue(this);
        if (adView != null) {
            if (adView.getParent() != null) ((ViewGroup) adView.getParent()).removeView(adView);
            adView.destroy();
            adView = null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AdUnit)) return false;
        AdUnit other = (AdUnit) o;
        // Identity is type plus id, and String.valueOf makes two null ids compare equal; index and
        // the other fields are ignored. hashCode uses the same two fields, so equal units hash
        // alike.
        return adType == other.adType && String.valueOf(adId).equals(String.valueOf(other.adId));
    }

    @Override
    public int hashCode() {
        return 31 * adType + String.valueOf(adId).hashCode();
    }

    public static class Builder {
        private final AdUnit unit;

        public Builder(Context context) {
            unit = new AdUnit(context);
        }

        public Builder banner(BaseBanner banner) { unit.banner = banner; return this; }

        public Builder host(BannerAdHost host) { unit.host = host; return this; }

        public Builder listener(AdsListener listener) { unit.listener = listener; return this; }

        public Builder adType(int adType) { unit.adType = adType; return this; }

        public Builder adId(String adId) { unit.adId = adId; return this; }

        public Builder extraId(String extraId) { unit.extraId = extraId; return this; }

        public Builder prefix(String prefix) { unit.prefix = prefix; return this; }

        public Builder adUnits(List<AdUnit> adUnits) { unit.adUnits = adUnits; return this; }

        public Builder container(MkAdContainer container) { unit.container = container; return this; }

        public Builder refreshInterval(int refreshInterval) { unit.refreshInterval = refreshInterval; return this; }

        public Builder index(int index) { unit.index = index; return this; }

        /**
         * Returns the unit the builder filled, not a copy, so later setter calls on this builder
         * still change that unit.
         */
        public AdUnit build() {
            return unit;
        }
    }
}
