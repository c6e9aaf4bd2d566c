/*
 * Holds one interstitial slot through its request, queue, load, show and dismiss cycle. requestAd
 * clears the current ad, marks the slot as requesting and hands it to AdsManager.cacheToQueue; the
 * network load starts only when AdsManager later calls tryRemoveFromQueue, which declines while
 * the slot is paused or interrupted. Load results and full-screen callbacks update the slot's ad
 * and flags, then go to the optional listener and to the owning platform. Slots are made only
 * through AdUnitSlotBuilder, and platform and adSlots must be set before a request or a failure,
 * since both are dereferenced without null checks.
 */
package com.common.android.ads.platform.multiple;

import android.app.Activity;
import android.content.Context;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;
import com.common.android.ads.AdsManager;
import com.common.android.ads.base.AdsEvents;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.listener.ExtendedAdsListener;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.List;

/**
 * One interstitial slot (a house slot when its platform is the house manager). A request waits in
 * AdsManager's queues; the queue tick hands it to the ad network (tryRemoveFromQueue).
 */
public class AdUnitSlot {
    /** A loaded interstitial expires after an hour. */
    private static final long EXPIRE_TIME = 60 * 60 * 1000;
    /**
     * Application or activity context, used only to start the interstitial load.
     */
    private final Context context;
    private AdsListener listener;
    private AdPlatform platform;
    private int adType;
    private String adId;
    private int index;
    private String prefix;
    private String extraId;
    /**
     * The slot list this slot belongs to; only its size is read here, as the first argument to
     * AdsManager.cacheToQueue.
     */
    private List<AdUnitSlot> adSlots;
    private int poolSize = 1;

    /**
     * The loaded ad; null means nothing is loaded. It is cleared by requestAd, by dismissal of
     * this same ad and by destroy.
     */
    private InterstitialAd ad;
    /**
     * True from requestAd until the load succeeds or fails; preload checks it so an in-flight
     * request is not queued twice.
     */
    private boolean requesting = false;
    /**
     * Only makes tryRemoveFromQueue decline; it does not block requestAd from queuing the slot.
     */
    private boolean paused = false;
    /**
     * Blocks both requestAd and tryRemoveFromQueue. Only preload clears it, and destroy sets it.
     */
    private boolean interrupted = false;
    /**
     * Set on each successful load and compared against EXPIRE_TIME by isExpired.
     */
    private long loadedTime = 0;

    private AdUnitSlot(Context context) {
        this.context = context;
    }

    public static String getLogTag(AdUnitSlot slot) {
        // A null slot gets the interstitial tag, as does any slot whose platform is not the house
        // manager.
        return slot != null && slot.getType() == 1 ? "HouseLog" : "InterstitialLog";
    }

    /**
     * 1 for a house interstitial slot, 0 for an interstitial one.
     */
    public int getType() {
        return platform instanceof HouseInterstitialManager ? 1 : 0;
    }

    private AdType getAdsType() {
        return getType() == 1 ? AdType.AdTypeHouseInterstitialAds : AdType.AdTypeInterstitialAds;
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

    public boolean isRequesting() {
        return requesting;
    }

    public boolean isLoaded() {
        return ad != null;
    }

    public boolean isExpired() {
        // Uses a strict comparison: an ad loaded at time t is still fresh at exactly t + 3,600,000
        // ms and expired at t + 3,600,001 ms. Always false when no ad is held.
        return ad != null && System.currentTimeMillis() - loadedTime > EXPIRE_TIME;
    }

    public boolean isPaused() {
        return paused;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void interruptRequests() {
        interrupted = true;
    }

    /**
     * Resumes requests after an interruption and asks for an ad if the slot has none.
     */
    public void preload() {
        interrupted = false;
        // A fresh loaded ad, or a request already in flight, means nothing new is queued.
        if ((!isLoaded() || isExpired()) && !requesting) {
            requestAd("recovery");
        }
    }

    public void setAdsListener(AdsListener listener) {
        this.listener = listener;
    }

    public void requestAd(String reason) {
        // When interrupted, this returns silently and leaves requesting and the current ad
        // untouched.
        if (interrupted) return;
        // index is zero-based but logged one-based, so index 0 logs as Ad_1.
        TLog.d(getLogTag(this), "Ad_" + (index + 1) + " request: " + reason);
        // Dropping the old ad before queuing means isLoaded is false while the slot waits, and any
        // expired ad is discarded here.
        ad = null;
        requesting = true;
        // Only queues the slot; the actual load happens later in tryRemoveFromQueue.
        AdsManager.getInstance().cacheToQueue(adSlots.size(), this);
    }

    /**
     * Starts the load and returns true, or false while the slot is paused or interrupted.
     */
    public boolean tryRemoveFromQueue(int fromQueue) {
        // Declining sends no event and leaves requesting true.
        if (paused || interrupted) return false;
        AdsEvents.sendAdsEvent("ad_request", getAdsType().name());
        // Only ad types 1 and 5 reach the network. Any other type fails at once through onFailed,
        // yet this still returns true because the request counts as handled.
        if (adType != 1 && adType != 5) {
            onFailed(AdsErrorCode.UNSUPPORTED_AD_TYPE, "unsupported ad type " + prefix);
            return true;
        }
        // The load is asynchronous, so the callbacks below run later and set the slot's state
        // then.
        InterstitialAd.load(context, adId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd loadedAd) {
                requesting = false;
                ad = loadedAd;
                loadedTime = System.currentTimeMillis();
                AdsEvents.sendAdsEvent("ad_loaded", getAdsType().name());
                // An ExtendedAdsListener gets both the info callback and the plain onAdsLoaded on
                // the next line.
                if (listener instanceof ExtendedAdsListener) ((ExtendedAdsListener) listener).onAdsLoadedWithInfo(getAdsType(), AdUnitSlot.this);
                if (listener != null) listener.onAdsLoaded(getAdsType());
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                onFailed(AdsErrorCode.fromNetworkCode(error.getCode()), error.getMessage());
            }
        });
        return true;
    }

    /**
     * Resets requesting first so a retry can be queued. The platform sees onAdError before the
     * listeners are told and onAdFailed after them.
     */
    private void onFailed(AdsErrorCode code, String message) {
        requesting = false;
        platform.onAdError(this, message);
        if (listener instanceof ExtendedAdsListener) ((ExtendedAdsListener) listener).onAdsFailedWithInfo(getAdsType(), code, this);
        if (listener != null) listener.onAdsFailed(getAdsType(), code);
        platform.onAdFailed(this);
    }

    /**
     * Shows the loaded ad on the top activity; false when there is no ad or no activity.
     */
    public boolean showAd() {
        Activity activity = CustomActivityManager.getInstance().getTopActivity();
        // The ad is captured in a final local so the dismissal callback can tell whether the field
        // still holds this same ad.
        final InterstitialAd shown = ad;
        if (shown == null || activity == null) return false;
        shown.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                platform.onAdShowing(AdUnitSlot.this);
                AdsEvents.sendAdsEvent("ad_show", getAdsType().name());
                // Here the else means an ExtendedAdsListener gets only the info variant, unlike
                // the load, dismiss and click callbacks.
                if (listener instanceof ExtendedAdsListener) ((ExtendedAdsListener) listener).onAdsExpandedWithInfo(getAdsType(), AdUnitSlot.this);
                else if (listener != null) listener.onAdsExpanded(getAdsType());
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Cleared only if it is still the ad that was shown, so a newer ad loaded by a
                // request made during display is kept.
                if (ad == shown) ad = null;
                if (listener instanceof ExtendedAdsListener) ((ExtendedAdsListener) listener).onAdsCollapsedWithInfo(getAdsType(), AdUnitSlot.this);
                if (listener != null) listener.onAdsCollapsed(getAdsType());
                platform.onAdDismissed(AdUnitSlot.this);
            }

            @Override
            public void onAdClicked() {
                AdsEvents.sendAdsEvent("ad_click", getAdsType().name());
                if (listener instanceof ExtendedAdsListener) ((ExtendedAdsListener) listener).onAdsClickedWithInfo(getAdsType(), AdUnitSlot.this);
                if (listener != null) listener.onAdsClicked(getAdsType());
            }
        });
        // The field is not cleared on show, so isLoaded stays true until this ad is dismissed.
        shown.show(activity);
        return true;
    }

    /**
     * Setting interrupted makes later requestAd and tryRemoveFromQueue calls no-ops, and
     * removeFromQueue drops any pending queue entry.
     */
    public void destroy() {
        interrupted = true;
        ad = null;
        AdsManager.getInstance().removeFromQueue(this);
    }

    /**
     * Each builder creates exactly one slot, and build returns that same instance, so a setter
     * called after build still changes the built slot.
     */
    public static class AdUnitSlotBuilder {
        private final AdUnitSlot slot;

        public AdUnitSlotBuilder(Context context) {
            slot = new AdUnitSlot(context);
        }

        public AdUnitSlotBuilder setListener(AdsListener listener) { slot.listener = listener; return this; }

        public AdUnitSlotBuilder setPlatform(AdPlatform platform) { slot.platform = platform; return this; }

        public AdUnitSlotBuilder setAdType(int adType) { slot.adType = adType; return this; }

        public AdUnitSlotBuilder setAdId(String adId) { slot.adId = adId; return this; }

        public AdUnitSlotBuilder setIndex(int index) { slot.index = index; return this; }

        public AdUnitSlotBuilder setPrefix(String prefix) { slot.prefix = prefix; return this; }

        public AdUnitSlotBuilder setExtraId(String extraId) { slot.extraId = extraId; return this; }

        public AdUnitSlotBuilder setAdSlots(List<AdUnitSlot> adSlots) { slot.adSlots = adSlots; return this; }

        public AdUnitSlotBuilder setPoolSize(int poolSize) { slot.poolSize = poolSize; return this; }

        public AdUnitSlot build() {
            return slot;
        }
    }
}
