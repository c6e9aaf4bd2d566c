/*
 * Singleton that builds one RewardedAd per distinct id in the manifest metadata and drives them as
 * a group. Units are created lazily on the first preload. Preload, interrupt and recovery apply to
 * every unit. isLoaded is true when any unit holds an ad, and show tries units in list order and
 * stops at the first one that displays. destroy releases the units and clears the singleton, so
 * the next getInstance starts fresh.
 */
package com.common.android.ads.platform.multiple;

import android.content.Context;
import android.text.TextUtils;

import com.common.android.ads.base.AdsEvents;
import com.common.android.ads.base.BaseRewarded;
import com.common.android.ads.listener.AdsListener;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Rewarded ads from the manifest's "Phone Rewarded"/"Pad Rewarded" ids, one unit per id.
 */
public class RewardedAdsProvider extends BaseRewarded {
    private static RewardedAdsProvider instance;
    private final List<RewardedAd> units = new ArrayList<>();

    public static synchronized RewardedAdsProvider getInstance() {
        if (instance == null) {
            instance = new RewardedAdsProvider();
        }
        return instance;
    }

    /**
     * Builds units only while the list is empty, and does nothing without an application context
     * or metadata. Ids are comma-separated and trimmed, with blanks and repeats skipped: "a, b,,a"
     * yields units a and b.
     */
    private void initUnits() {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (!units.isEmpty() || context == null) return;
        String ids = AppUtils.getMetaData(context, AppUtils.isTablet(context) ? "Pad Rewarded" : "Phone Rewarded");
        if (ids == null) return;
        List<String> seen = new ArrayList<>();
        for (String id : ids.split(",")) {
            id = id.trim();
            if (!TextUtils.isEmpty(id) && !seen.contains(id)) {
                seen.add(id);
                RewardedAd unit = new RewardedAd(context, AdUnitParser.parse(id));
                // listener is the one inherited from BaseRewarded, so units get whatever was set
                // before creation; later changes reach them through setAdsListener.
                unit.setAdsListener(listener);
                units.add(unit);
            }
        }
    }

    @Override
    public void preload() {
        initUnits();
        for (RewardedAd unit : units) {
            unit.load();
        }
    }

    @Override
    public boolean isLoaded() {
        for (RewardedAd unit : units) {
            if (unit.isLoaded()) return true;
        }
        return false;
    }

    @Override
    public boolean show() {
        for (RewardedAd unit : units) {
            // getTopActivity may return null, in which case unit.show returns false and the loop
            // moves on to the next unit.
            if (unit.isLoaded() && unit.show(CustomActivityManager.getInstance().getTopActivity())) {
                // Reports null on a successful show and "loaded_failed" when no unit could show.
                AdsEvents.reportShowFailure(null);
                return true;
            }
        }
        AdsEvents.reportShowFailure("loaded_failed");
        return false;
    }

    @Override
    public void setAdsListener(AdsListener adsListener) {
        super.setAdsListener(adsListener);
        for (RewardedAd unit : units) {
            unit.setAdsListener(adsListener);
        }
    }

    @Override
    public void interruptRequests() {
        // Only blocks new loads; ads already loaded can still be shown.
        for (RewardedAd unit : units) {
            unit.setInterrupted(true);
        }
    }

    @Override
    public void recoveryRequests() {
        // Clears each unit's interruption, then starts a load, which the unit skips if it is
        // loading or already holds an ad.
        for (RewardedAd unit : units) {
            unit.setInterrupted(false);
            unit.load();
        }
    }

    @Override
    public boolean isAutoShow() {
        return autoShow;
    }

    @Override
    public void setAutoShow(boolean autoShow) {
        this.autoShow = autoShow;
    }

    @Override
    public void destroy() {
        for (RewardedAd unit : units) {
            unit.destroy();
        }
        units.clear();
        // Clearing the static instance makes the next getInstance build a new provider with an
        // empty unit list.
        instance = null;
    }
}
