/*
 * Wraps one rewarded ad unit that loads, shows once and then reloads itself. load avoids
 * overlapping or redundant loads by checking the loading flag and the held ad. show hands the ad
 * off by clearing the field before display, so a second show of the same ad returns false. The
 * reward callback fills a small holder that the dismissal callback reads to report the reward
 * before it calls load for the next ad. The interrupted flag stops new loads only and does not
 * touch an ad already held.
 */
package com.common.android.ads.platform.multiple;

import android.app.Activity;
import android.content.Context;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;
import com.common.android.ads.base.AdsEvents;
import com.common.android.ads.listener.AdsListener;
import com.common.android.utils.TLog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * One rewarded ad unit. It loads directly (not through AdsManager's queues) and loads again after
 * each show. The listener hears onRewarded with skipped true when the user left before the end.
 */
public class RewardedAd {
    private static final String LOG_TAG = "RewardedLog";
    private final Context context;
    private final String adId;
    private final int adType;
    private AdsListener listener;
    private com.google.android.gms.ads.rewarded.RewardedAd ad;
    private boolean loading = false;
    private boolean interrupted = false;

    /**
     * The id and type are read from the parser once, so later changes to it are not seen.
     */
    public RewardedAd(Context context, AdUnitParser parser) {
        this.context = context;
        this.adId = parser.getAdId();
        this.adType = parser.getAdType();
    }

    public void setAdsListener(AdsListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return ad != null;
    }

    public void setInterrupted(boolean interrupted) {
        this.interrupted = interrupted;
    }

    public void load() {
        // Does nothing while interrupted, while a load is in flight or while an ad is already
        // held.
        if (interrupted || loading || ad != null) return;
        loading = true;
        AdsEvents.sendAdsEvent("ad_request", AdType.AdTypeRewardedAds.name());
        // Only ad types 1 and 5 are loaded. Any other type fails at once, and onFailed resets
        // loading so the flag does not stay stuck.
        if (adType != 1 && adType != 5) {
            onFailed(AdsErrorCode.UNSUPPORTED_AD_TYPE, "unsupported ad type");
            return;
        }
        com.google.android.gms.ads.rewarded.RewardedAd.load(context, adId, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(com.google.android.gms.ads.rewarded.RewardedAd loadedAd) {
                loading = false;
                ad = loadedAd;
                AdsEvents.sendAdsEvent("ad_loaded", AdType.AdTypeRewardedAds.name());
                if (listener != null) listener.onAdsLoaded(AdType.AdTypeRewardedAds);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                onFailed(AdsErrorCode.fromNetworkCode(error.getCode()), error.getMessage());
            }
        });
    }

    private void onFailed(AdsErrorCode code, String message) {
        loading = false;
        TLog.d(LOG_TAG, adId + " failed: " + message);
        if (listener != null) listener.onAdsFailed(AdType.AdTypeRewardedAds, code);
    }

    public boolean show(Activity activity) {
        final com.google.android.gms.ads.rewarded.RewardedAd shown = ad;
        if (shown == null || activity == null) return false;
        // Cleared before display so isLoaded is false during the show and the load after dismissal
        // is not blocked by the held-ad check.
        ad = null;
        // Single-element arrays let the reward lambda write values that the dismissal callback
        // later reads. They stay null and 0 when no reward is earned.
        final String[] item = {null};
        final int[] amount = {0};
        shown.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                AdsEvents.sendAdsEvent("ad_show", AdType.AdTypeRewardedAds.name());
                if (listener != null) listener.onAdsExpanded(AdType.AdTypeRewardedAds);
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                if (listener != null) {
                    // The third argument is true when no reward callback fired before dismissal,
                    // for example onRewarded(null, 0, true).
                    listener.onRewarded(item[0], amount[0], item[0] == null);
                    listener.onAdsCollapsed(AdType.AdTypeRewardedAds);
                }
                // Reloads after each dismissal. The load is still skipped when the unit is
                // interrupted.
                load();
            }

            @Override
            public void onAdClicked() {
                AdsEvents.sendAdsEvent("ad_click", AdType.AdTypeRewardedAds.name());
                if (listener != null) listener.onAdsClicked(AdType.AdTypeRewardedAds);
            }
        });
        shown.show(activity, reward -> {
            item[0] = reward.getType();
            amount[0] = reward.getAmount();
        });
        return true;
    }

    public void destroy() {
        // Stops future loads and drops the held ad.
        interrupted = true;
        ad = null;
    }
}
