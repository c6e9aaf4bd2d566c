/*
 * Keeps a pool of interstitial ad slots in a lazily built singleton that also listens to the app's
 * activity lifecycle. The first preload runs initHandler, which reads a comma-separated id list
 * and builds one parser and one slot per distinct id. It then posts main-thread messages one
 * second apart so that each slot requests its first ad. Slot callbacks toggle the inherited
 * globalEnabled flag and trigger reloads, show picks the first loaded, unexpired slot, and destroy
 * releases everything and clears the singleton.
 */
package com.common.android.ads.platform.multiple;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.common.android.ads.AdsManager;
import com.common.android.ads.AdsRemoteConfig;
import com.common.android.ads.base.AdsEvents;
import com.common.android.ads.base.BaseRewarded;
import com.common.android.ads.listener.AdsListener;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MkSDK;
import com.common.android.utils.TLog;

import java.util.ArrayList;
import java.util.List;

public class InterstitialManager extends BaseRewarded implements AdPlatform, Application.ActivityLifecycleCallbacks {
    private static String logTag = "InterstitialLog";
    /**
     * Set to null by destroy, so a later getInstance call builds a new manager and registers its
     * lifecycle callbacks again.
     */
    private static InterstitialManager instance;
    /**
     * Parsed form of each id that received a slot; hasUnit compares new ids against it to skip
     * duplicates.
     */
    private List<AdUnitParser> adUnits = new ArrayList<AdUnitParser>();
    /**
     * Slots in id-list order. Once initAdUnits has run, each slot's index equals its list
     * position, which findNextSlot depends on. destroy sets it to null.
     */
    private List<AdUnitSlot> adSlots = new ArrayList<AdUnitSlot>();
    /**
     * Ensures the id list is read and slots are built a single time per instance.
     */
    private boolean initialized = false;
    /**
     * Counts handled first-request messages; reaching the slot count starts the interstitial queue
     * timer.
     */
    private int initiatedCount = 0;

    private InterstitialManager() {
        // If no Application exists at construction time, callbacks are not registered and slot
        // pause and resume never happen for this instance.
        if (MkSDK.getInstance().getApplication() != null) {
            MkSDK.getInstance().getApplication().registerActivityLifecycleCallbacks(this);
        }
    }

    private int getAdUnitCount() {
        return adUnits.size();
    }

    /**
     * Double-checked locking keeps concurrent first calls from building two managers.
     */
    public static InterstitialManager getInstance() {
        if (instance == null) {
            synchronized (InterstitialManager.class) {
                if (instance == null) {
                    instance = new InterstitialManager();
                }
            }
        }
        return instance;
    }

    private void initAdUnits() {
        String adIds = null;
        String adCrossIds = null;
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        // Test-ads mode leaves both lists null, so there are no slots, preload posts nothing and
        // the queue timer never starts.
        if (AppUtils.isTestAds(context)) {
            adIds = null;
            adCrossIds = null;
        } else {
            getAdUnitCount();
            String key = AppUtils.isTablet(context) ? "Pad Interstitial" : "Phone Interstitial";

            AdsRemoteConfig remoteConfig = AdsManager.getInstance().getRemoteConfig();
            adIds = AppUtils.getMetaData(context, key);
            // The remote interstitial id list is used only when non-empty; a null config or empty
            // remote value falls back to the "Pad/Phone Interstitial" manifest metadata.
            if (remoteConfig != null) {
                if (AppUtils.isTablet(context)) {
                    adCrossIds = remoteConfig.getPadInterstitialIds();
                } else {
                    adCrossIds = remoteConfig.getPhoneInterstitialIds();
                }
                if (TextUtils.isEmpty(adCrossIds)) {
                    adCrossIds = adIds;
                }
            } else {
                adCrossIds = adIds;
            }
        }
        if (adCrossIds != null) {
            // Entries are trimmed. Blank ones and ones whose parsed ad id already has a slot are
            // skipped, so the first occurrence wins.
            String[] units = adCrossIds.split(",");
            if (units != null) {
                for (int i = 0; i < units.length; i++) {
                    String unit = units[i].trim();
                    TLog.d(logTag, "Initiate: Ad unit[" + i + "] = " + unit);
                    if (!TextUtils.isEmpty(unit) && adUnits != null && !hasUnit(unit)) {
                        AdUnitParser parser = AdUnitParser.parse(unit);
                        adUnits.add(parser);
                        // Every slot shares the adSlots list and the current listener; unlike the
                        // house manager, no pool size is set here.
                        AdUnitSlot slot = new AdUnitSlot.AdUnitSlotBuilder(context)
                                .setListener(listener)
                                .setPlatform(this)
                                .setAdType(parser.getAdType())
                                .setAdId(parser.getAdId())
                                .setIndex(i)
                                .setPrefix(parser.getPrefix())
                                .setExtraId(parser.getExtraId())
                                .setAdSlots(adSlots)
                                .build();
                        adSlots.add(slot);
                    }
                }
                // Some units were skipped, so renumber the slots that were created
                if (adSlots.size() != units.length) {
                    // Example: "x,x,y" gives three entries but two slots, built with indexes 0 and
                    // 2; they are renumbered 0 and 1 to match their positions.
                    for (int i = 0; i < adSlots.size(); i++) {
                        AdUnitSlot slot = adSlots.get(i);
                        if (slot != null) {
                            slot.setIndex(i);
                        }
                    }
                }
            }
        }
    }

    private boolean hasSlots() {
        return adSlots != null && !adSlots.isEmpty();
    }

    @Override
    public boolean isPreloaded() {
        // Any slot with a loaded, unexpired ad makes this true; no slots gives false.
        if (hasSlots()) {
            for (int i = 0; i < adSlots.size(); i++) {
                AdUnitSlot slot = adSlots.get(i);
                if (slot.isLoaded() && !slot.isExpired()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isLoaded() {
        return isPreloaded();
    }

    @Override
    public void destroy() {
        // Removes pending first-request messages so none fires after the slots are destroyed.
        if (handler != null) handler.removeMessages(60101);
        if (adSlots != null) {
            for (AdUnitSlot slot : adSlots) {
                slot.destroy();
            }
            adSlots.clear();
            adSlots = null;
        }
        if (MkSDK.getInstance().getApplication() != null) {
            MkSDK.getInstance().getApplication().unregisterActivityLifecycleCallbacks(this);
        }
        instance = null;
    }

    @Override
    public void preload() {
        // Slots are created inside initHandler on its first call, so this must precede reading
        // adSlots.
        initHandler();
        if (hasSlots()) {
            for (int i = 0; i < adSlots.size(); i++) {
                Message msg = handler.obtainMessage();
                msg.obj = adSlots.get(i);
                msg.what = 60101;
                // Each slot's first request is delayed by its position times 1000 ms, so four
                // slots are requested at 0, 1, 2 and 3 seconds.
                handler.sendMessageDelayed(msg, i * 1000);
            }
        }
    }

    @Override
    public void recoveryRequests() {
        // Tells every slot to preload again.
        for (AdUnitSlot slot : adSlots) {
            slot.preload();
        }
    }

    @Override
    public boolean show() {
        // No usable ad reports "loaded_failed" and returns false; an ad already showing reports
        // "show_exist" yet returns true.
        if (!isPreloaded()) {
            AdsEvents.reportShowFailure("loaded_failed");
            return false;
        }

        if (globalEnabled) {
            AdsEvents.reportShowFailure("show_exist");
            return true;
        }

        if (hasSlots()) {
            for (int i = 0; i < adSlots.size(); i++) {
                AdUnitSlot slot = adSlots.get(i);
                // Slots are tried in list order, and the first loaded, unexpired one is shown; a
                // null reason reports success.
                if (slot != null && slot.isLoaded() && !slot.isExpired()) {
                    boolean result = slot.showAd();
                    if (!result) {
                        AdsEvents.reportShowFailure("loaded_failed");
                    } else {
                        AdsEvents.reportShowFailure(null);
                    }
                    return result;
                } else if (slot.isLoaded() && slot.isExpired()) {
                    slot.requestAd("Expired");
                }
            }
        }
        AdsEvents.reportShowFailure("loaded_failed");
        return false;
    }


    /**
     * Builds slots once and the handler once; later calls skip both steps.
     */
    public void initHandler() {
        if (!initialized) {
            initAdUnits();
            initialized = true;
        }
        if (handler == null) {
            // Runs on the main looper, so every first request happens on the main thread.
            handler = new Handler(Looper.getMainLooper()) {
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == 60101) {
                        Object obj = msg.obj;
                        if (obj instanceof AdUnitSlot) {
                            AdUnitSlot slot = (AdUnitSlot) obj;
                             slot.requestAd("initiate");
                            initiatedCount++;
                            // After the last slot's first request, AdsManager's interstitial queue
                            // timer starts; with two slots that is about 1000 ms after preload.
                            if (adSlots != null && initiatedCount == adSlots.size()) {
                                TLog.d(logTag, "Start Interstitial queue timer");
                                AdsManager.getInstance().startQueueTimer(AdsManager.AD_INTERSTITIAL);
                            }
                        }
                    }
                }
            };
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) { }

    @Override
    public void onActivityStarted(Activity activity) { }

    @Override
    public void onActivityResumed(Activity activity) {
        // Resuming from an in-app activity leaves slots paused; otherwise paused slots resume, but
        // only after slots were built.
        if (!CustomActivityManager.getInstance().resumeFromInAppActivity(activity)) {
            if (initialized) {
                TLog.d(logTag, "Native App Resumed,resume all interstitial ads");
                for (AdUnitSlot slot : adSlots) {
                    if (slot.isPaused()) {
                        slot.resume();
                    }
                }
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivityStopped(Activity activity) {
        // Slots are paused only when the app as a whole is in the background.
        if (CustomActivityManager.getInstance().isAppBackground()) {
            TLog.d(logTag, "App Paused,pause all interstitial ads");
            for (AdUnitSlot slot : adSlots) {
                slot.pause();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }

    private void requestNextOnFail(AdUnitSlot slot) {
        if (hasSlots() && slot != null) {
            // After a failure, another slot lacking a usable ad is asked to load so the pool stays
            // filled.
            AdUnitSlot next = findNextSlot(slot.getIndex());
            if (next != null && (!next.isLoaded() || next.isExpired())) {
                TLog.d(logTag, "Ad_" + (slot.getIndex() + 1) + " *Failed*,trigger to request Ad_" + (next.getIndex() + 1));
                next.requestAd("show time out, request next ad_" + (next.getIndex() + 1));
            }
        }
    }

    @Override
    public void setAdsListener(AdsListener listener) {
        // Passes a new listener to slots already built; later slots get it through the builder.
        super.setAdsListener(listener);
        if (hasSlots()) {
            for (AdUnitSlot slot : adSlots) {
                slot.setAdsListener(listener);
            }
        }
    }

    @Override
    public void interruptRequests() {
        for (AdUnitSlot slot : adSlots) {
            slot.interruptRequests();
        }
    }

    @Override
    public boolean isAutoShow() {
        // Backed by the inherited paused field, which setAutoShow and setDebugMode both write.
        return paused;
    }

    @Override
    public void setAutoShow(boolean autoShow) {
        paused = autoShow;
    }

    @Override
    public void onAdShowing(AdUnitSlot slot) {
        // While this flag is set, show reports "show_exist"; the showing slot's id is stored in
        // adUnitId.
        globalEnabled = true;
        adUnitId = slot.getId();
    }

    @Override
    public void onAdDismissed(AdUnitSlot slot) {
        globalEnabled = false;
        // After the ad closes, the same slot loads again right away.
        requestReloadAfterClose(slot);
    }

    @Override
    public void onAdFailed(AdUnitSlot slot) {
        // Failure clears the on-screen flag, then another slot is asked to load.
        globalEnabled = false;
        requestNextOnFail(slot);
    }

    @Override
    public synchronized void onAdError(AdUnitSlot slot, String errorMessage) { }

    private void requestReloadAfterClose(AdUnitSlot slot) {
        if (hasSlots() && slot != null) {
            TLog.i(logTag, "Ad_" + (slot.getIndex() + 1) + " *Closed*,trigger to request itself one more time right now!");
            slot.requestAd("ads_closed");
        }
    }

    /**
     * Blank ids count as present, so they are never added. Duplicates are matched on the parsed ad
     * id, so the raw id is parsed first.
     */
    private boolean hasUnit(String adId) {
        if (TextUtils.isEmpty(adId)) {
            return true;
        }
        if (adUnits != null) {
            int len = adUnits.size();
            for (int i = 0; i < len; i++) {
                AdUnitParser unit = adUnits.get(i);
                if (unit != null && TextUtils.equals(AdUnitParser.parse(adId).getAdId(), unit.getAdId())) {
                    return true;
                }
            }
        }
        return false;
    }

    private AdUnitSlot findNextSlot(int exceptIndex) {
        // First slot in list order without a usable ad, skipping position exceptIndex. Example:
        // slot 1 fails, slot 0 is empty, so slot 0 is returned.
        for (int i = 0; i < adSlots.size(); i++) {
            AdUnitSlot slot = adSlots.get(i);
            if (!slot.isLoaded() || slot.isExpired()) {
                if (i != exceptIndex) {
                    return slot;
                }
            }
        }
        return null;
    }

    @Override
    public void setDebugMode(boolean debug) {
        paused = debug;
    }

}
