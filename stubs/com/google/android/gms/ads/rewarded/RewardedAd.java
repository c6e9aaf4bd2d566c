/*
 * Stand-in for the Google Mobile Ads SDK (not served here; the ad service is not rebuilt).
 * The rewarded ad's dialog lets the user Finish (the reward is earned, one "reward") or Skip.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd extends FullScreenAd {

    private RewardedAd(String adUnitId) {
        super(adUnitId);
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        load(adUnitId, RewardedAd::new, callback::onAdLoaded, callback::onAdFailedToLoad);
    }

    public void show(Activity activity, final OnUserEarnedRewardListener listener) {
        show(dialog(activity, "Rewarded")
                .setPositiveButton("Finish", (d, w) -> listener.onUserEarnedReward(new RewardItem() {
                    public String getType() { return "reward"; }

                    public int getAmount() { return 1; }
                }))
                .setNegativeButton("Skip", null).create());
    }
}
