/*
 * Coordinates several ad types from one lazily created instance. setup marks the requested types
 * as ready from a bit mask, and the ad-type classes report events back through the listener
 * methods, which forward them as JSON to a Unity message listener. Request pacing runs through two
 * lists per kind: cacheToQueue files a banner, interstitial or house-interstitial unit into queue
 * 1 or queue 2, and fixed-rate tasks on a shared scheduled pool look at the head of each list. A
 * head is handed off, and dropped from its lists, only when the app is in the foreground, the
 * cooldown for its kind has passed and the unit accepts removal. Queue intervals are read from the
 * remote config when a queue timer starts, so setRemoteConfig has to come before startQueueTimer
 * or recoveryAds for them to apply.
 */
package com.common.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.common.android.ads.jni.BannerAdsJni;
import com.common.android.ads.jni.InterstitialAdsJni;
import com.common.android.ads.jni.RewardedAdsJni;
import com.common.android.ads.listener.ExtendedAdsListener;
import com.common.android.ads.platform.multiple.AdConfig;
import com.common.android.ads.platform.multiple.AdUnit;
import com.common.android.ads.platform.multiple.AdUnitSlot;
import com.common.android.ads.platform.multiple.RewardedAd;
import com.common.android.ads.platform.multiple.SingleRect;
import com.common.android.ads.platform.multiple.admobnative.AdmobNativeAdsHelper;
import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.base.BaseInternalManager;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ExtendedAdsListener so that setup can register this object as the listener of each ad
 * type under Unity. The callbacks below then turn events into Unity messages.
 */
public class AdsManager implements ExtendedAdsListener {
    private static final String TAG = "AdsManager";

    /**
     * Created on the first getInstance call and reused after that. destroy resets it to null, so
     * the next getInstance builds a fresh object with empty queues and default intervals.
     */
    private static AdsManager instance = null;

    /**
     * Each flag is a distinct power of two, so setup can take several at once. For example,
     * AD_BANNER | AD_INTERSTITIAL = 1 | 4 = 5: in setup, (5 & 1) == 1 and (5 & 4) == 4 hold, and
     * (5 & 2) == 2 does not.
     */
    public static final int AD_BANNER = 1;
    public static final int AD_RECT = 1 << 1;
    public static final int AD_INTERSTITIAL = 1 << 2;
    public static final int AD_HOUSE_INTERSITIAL = 1 << 3;
    public static final int AD_REWARDED = 1 << 4;
    public static final int AD_NATIVEBANNER = 1 << 5;
    private Context context;
    /**
     * When this is null, every event callback only logs and sends nothing.
     */
    private UnityMessageListener unityMessageListener;
    /**
     * Passed as the target of every sendMessage call. It is whatever setGameObjName last stored,
     * or null if that was never called.
     */
    private String gameObjName;

    /**
     * Queue 1 lists. cacheToQueue adds a unit only if the target list does not already contain it.
     * The handle methods only ever look at index 0. removeFromQueue removes a unit from both
     * queues of its kind.
     */
    private List<AdUnit> cacheBannersQueue = new ArrayList<AdUnit>();
    private List<AdUnitSlot> cacheInterstitialsQueue = new ArrayList<AdUnitSlot>();
    private List<AdUnitSlot> cacheHouseInterstitialsQueue = new ArrayList<AdUnitSlot>();
    private List<RewardedAd> cacheRewardsQueue = new ArrayList<RewardedAd>();
    private List<SingleRect> cacheRectsQueue = new ArrayList<SingleRect>();

    /**
     * Queue 2 counterparts, drained by separate scheduled tasks with their own interval.
     */
    private List<AdUnit> cacheBannersQueue2 = new ArrayList<AdUnit>();
    private List<AdUnitSlot> cacheInterstitialsQueue2 = new ArrayList<AdUnitSlot>();
    private List<AdUnitSlot> cacheHouseInterstitialsQueue2 = new ArrayList<AdUnitSlot>();
    private List<RewardedAd> cacheRewardsQueue2 = new ArrayList<RewardedAd>();
    private List<SingleRect> cacheRectsQueue2 = new ArrayList<SingleRect>();
    /**
     * Set by interruptAds and cleared by recoveryAds. While it is true, showAd refuses every type,
     * and a second interruptAds call does nothing.
     */
    private boolean mAdsInterrupted = false;
    /**
     * Null until setRemoteConfig. While null, canCacheInQueue1 uses the local position rule and
     * the intervals keep their current values.
     */
    private AdsRemoteConfig mAdsRemoteConfig = null;

    private Timer mBannerQueue1Timer;
    private Timer mBannerQueue2Timer;
    private Timer mInterstitialQueue1Timer;
    private Timer mInterstitialQueue2Timer;
    private Timer mHouseInterstitialQueue1Timer;
    private Timer mHouseInterstitialQueue2Timer;

    /**
     * Periods in seconds for the fixed-rate queue tasks. The defaults are 10, and
     * initAllIntervalValues overwrites them from remote config whenever a queue timer is started.
     */
    private int mBannerQ1Interval = 10;
    private int mBannerQ2Interval = 10;
    private int mInterstitialQ1Interval = 10;
    private int mInterstitialQ2Interval = 10;

    /**
     * Minimum number of seconds between two hand-offs of the same kind. Queue 1 and queue 2 share
     * one timestamp per kind, so they pace each other rather than each queue having its own
     * cooldown.
     */
    private int mQ1Q2Interval = 3;

    /**
     * A value of -1 means nothing has been handed off yet, so canDoAdsReq lets the first request
     * through at once. Interstitials and house interstitials both use mInterstitialLastReqTime.
     * Rect and reward timestamps are only declared.
     */
    private long mBannerLastReqTime = -1;
    private long mInterstitialLastReqTime = -1;
    private long mRectLastReqTime = -1;
    private long mRewardLastReqTime = -1;

    /**
     * Futures 1 and 2 drive the banner queues, 3 and 4 the interstitial queues, and 5 and 6 the
     * house-interstitial queues. releaseTimerAndHandler cancels each of them and sets it to null.
     */
    private ScheduledFuture<?> mScheduledFuture1;
    private ScheduledFuture<?> mScheduledFuture2;
    private ScheduledFuture<?> mScheduledFuture3;
    private ScheduledFuture<?> mScheduledFuture4;
    private ScheduledFuture<?> mScheduledFuture5;
    private ScheduledFuture<?> mScheduledFuture6;


    private Timer mTimer;
    /**
     * Bound to the main looper, so its messages are handled on the UI thread. initHandler creates
     * it only when it is null.
     */
    private Handler mHandler;
    /**
     * Set only at the end of a successful initMediationAdsSDKs call, so that later calls return
     * early.
     */
    private boolean bInitedMediationAdsSDK = false;

    private AdsManager() {
    }

    /**
     * Returns the shared instance, creating it inside a class-level lock after a second null
     * check, so two threads arriving together build it only once.
     */
    public static AdsManager getInstance() {
        if (instance == null) {
            synchronized (AdsManager.class) {
                if (instance == null) {
                    instance = new AdsManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns true for queue 1 and false for queue 2. adType is only used in the log lines. A rect
     * or reward object always falls to the local rule, because isRemoteIdNullOrEmpty returns true
     * for any object that is not an AdUnit or an AdUnitSlot.
     */
    private boolean canCacheInQueue1(int unitCount, int index, Object object) {
        String adType;
        if (object instanceof AdUnitSlot) {
            AdUnitSlot adSlot = (AdUnitSlot) object;
            // Type 1 is the value that cacheToQueue and removeFromQueue send to the
            // house-interstitial lists. Every other type value counts as a regular interstitial.
            if (adSlot.getType() == 1) {
                adType = "House";
            } else {
                adType = "Interstitial";
            }
        } else if (object instanceof SingleRect) {
            adType = "Rect";
        } else if (object instanceof RewardedAd) {
            adType = "Reward";
        } else {
            adType = "Banner";
        }
        boolean canCache = true;

        if (isRemoteIdNullOrEmpty(object) || isRemoteQueue1RuleNullOrEmpty(object)) {
            // With no remote ID, or no remote Queue1 rule for its kind, the ad's position decides
            // its queue. Positions below unitCount / 2 + 1 go to queue 1 and the rest to queue 2.
            // For unitCount 4 that is 3, so indexes 0..2 go to queue 1 and index 3 and up go to
            // queue 2.
            canCache = index < unitCount / 2 + 1;
            TLog.d(TAG, "Local Queue Rule -> " + adType + " Local ID" + (index + 1) + (canCache ? " in Queue1 " : " in Queue2"));
        } else {
            AdsRemoteConfig config = getInstance().getRemoteConfig();
            if (object instanceof AdUnit) {
                // The remote rule lists 1-based positions. With banner list [1, 3], index 2 checks
                // 3 and goes to queue 1, while index 1 checks 2 and goes to queue 2.
                List<Integer> banner = config.getBannerInQ1Ids();
                // index + 1 is autoboxed to Integer, so List.contains compares by value.
                canCache = banner.contains((index + 1));
                TLog.d(TAG, "Remote Queue Rule ->" + adType + " Remote ID:" + ((AdUnit) object).getId() + ",index = " + (index + 1) + (canCache ? " in Queue1 " : " in Queue2"));
            } else if (object instanceof AdUnitSlot) {
                AdUnitSlot adUnitSlot = (AdUnitSlot) object;
                if (adUnitSlot.getType() == 1) {
                    List<Integer> inter = config.getInterstitialCrossInQ1Ids();
                    canCache = inter.contains((index + 1));
                } else {
                    List<Integer> inter = config.getInterstitialInQ1Ids();
                    canCache = inter.contains((index + 1));
                }
                TLog.d(TAG, "Remote Queue Rule ->" + adType + " Remote ID:" + adUnitSlot.getId() + ",index = " + (index + 1) + (canCache ? " in Queue1 " : " in Queue2"));
            }
        }
        return canCache;
    }

    /**
     * Compares elapsed milliseconds with mQ1Q2Interval seconds. With an interval of 3 and a last
     * hand-off at t=10000 ms, t=12500 gives 2500 < 3000 and returns false, while t=13000 returns
     * true.
     */
    private boolean canDoAdsReq(long lastReqTimestamp) {
        boolean ret = true;
        if (lastReqTimestamp != -1) {
            ret = System.currentTimeMillis() - lastReqTimestamp >= mQ1Q2Interval * 1000;
        }
        return ret;
    }

    /**
     * Returns false for null or empty text and for text that begins with the placeholder prefix
     * "Replace to". For example, "Replace to your id" gives false, and any other non-empty value
     * gives true.
     */
    private boolean checkValueAvailable(String value) {
        boolean result = true;
        if (!TextUtils.isEmpty(value)) {
            result = !value.startsWith("Replace to");
        } else result = false;
        return result;
    }

    /**
     * Tears down each ad type first, then cancels the current instance's tasks and handler before
     * dropping it. Dropping the instance without cancelling would leave the scheduled tasks firing
     * against the old queues.
     */
    public static void destroy() {
        BannerAds.onDestroy();
        InterstitialAds.onDestroy();
        HouseInterstitialAds.onDestroy();
        RewardedAds.onDestroy();
        RectAds.onDestroy();
        if (instance != null) {
            instance.releaseTimerAndHandler();
        }
        instance = null;
    }

    /**
     * Synchronized on the instance, which is the same lock used by cacheToQueue and
     * removeFromQueue, so a hand-off from a pool thread cannot interleave with queue edits made
     * under that lock. In the background nothing is removed, and the unit stays at the head for
     * the next tick.
     */
    private synchronized void doBannerReq(AdUnit adObj, int fromQueue) {
        if (!CustomActivityManager.getInstance().isAppBackground()) {
            // Only an ad that is still requesting is handed off. tryRemoveFromQueue can refuse
            // when its request was cancelled, and then the ad stays queued.
            // Two hand-overs of banners are at least mQ1Q2Interval seconds apart.
            if (adObj.isRequesting() && canDoAdsReq(mBannerLastReqTime)) {
                if (adObj.tryRemoveFromQueue(fromQueue)) {
                    // The cooldown starts only on a successful removal. A refused or skipped unit
                    // does not delay the next one.
                    mBannerLastReqTime = System.currentTimeMillis();
                    TLog.d("BannerLog", "Ad_" + (adObj.getIndex() + 1) + " is removed from queue_" + fromQueue);
                    // Removing the unit from both lists lets the next unit reach index 0 on a
                    // later tick.
                    removeFromQueue(adObj);
                } else {
                    TLog.d("BannerLog", "Ad_" + (adObj.getIndex() + 1) + " can not be removed from queue_" + fromQueue + ",since request was canceled!");
                }
            }
        } else {
            TLog.d("BannerLog", "App in background? Queue_" + fromQueue + "'s timer keeps running to wait for Banner Ads resume!");
        }
    }

    /**
     * Same hand-off rules as doBannerReq, used for both regular and house interstitials. Both read
     * and set mInterstitialLastReqTime, so a house hand-off also delays the next regular one.
     */
    private synchronized void doInterstitialReq(AdUnitSlot adObj, int fromQueue) {
        final String logTag = AdUnitSlot.getLogTag(adObj);
        if (!CustomActivityManager.getInstance().isAppBackground()) {
            if (adObj.isRequesting() && canDoAdsReq(mInterstitialLastReqTime)) {
                if (adObj.tryRemoveFromQueue(fromQueue)) {
                    mInterstitialLastReqTime = System.currentTimeMillis();
                    removeFromQueue(adObj);
                    TLog.d(logTag, "Ad_" + (adObj.getIndex() + 1) + " is removed from queue_" + fromQueue);
                } else {
                    TLog.d(logTag, "Ad_" + (adObj.getIndex() + 1) + " can not be removed from queue_" + fromQueue + ",since request was canceled!");
                }
            }
        } else {
            TLog.d(logTag, "App in background? Queue_" + fromQueue + "'s timer keeps running to wait for Interstitial Ads resume!");
        }
    }

    private void doRectReq(SingleRect rect) {
    }

    private void doRewardReq(RewardedAd rewardedAd) {
    }

    /**
     * Returns null for a null object and for any type other than AdUnit or AdUnitSlot.
     * onAdsExpandedWithInfo adds ad_id only when this result is non-empty.
     */
    private String getAdIdFromAdObj(Object adObj) {
        String id = null;
        if (adObj != null) {
            if (adObj instanceof AdUnit) {
                id = ((AdUnit) adObj).getId();
            } else if (adObj instanceof AdUnitSlot) {
                id = ((AdUnitSlot) adObj).getId();
            }
        }
        return id;
    }

    /**
     * Maps a caller's integer by comparing it with each AdType's getValue(). A value that matches
     * none gives AdTypeNone, which the callers' switches treat as a no-op.
     */
    private AdType getAdType(int i) {
        AdType result = AdType.AdTypeNone;
        if (i == AdType.AdTypeBannerAds.getValue()) {
            result = AdType.AdTypeBannerAds;
        } else if (i == AdType.AdTypeInterstitialAds.getValue()) {
            result = AdType.AdTypeInterstitialAds;
        } else if (i == AdType.AdTypeHouseInterstitialAds.getValue()) {
            result = AdType.AdTypeHouseInterstitialAds;
        } else if (i == AdType.AdTypeRewardedAds.getValue()) {
            result = AdType.AdTypeRewardedAds;
        } else if (i == AdType.AdTypeNativeAds.getValue()) {
            result = AdType.AdTypeNativeAds;
        } else if (i == AdType.AdTypeNone.getValue()) {
            result = AdType.AdTypeNone;
        } else if (i == AdType.AdTypeRectAds.getValue()) {
            result = AdType.AdTypeRectAds;
        }
        return result;
    }

    /**
     * The value is in seconds: 10 gives 10000 ms. The first run of each scheduled task is
     * therefore delayed by one full period.
     */
    private long getFirstTime(int seconds) {
        return seconds * 1000;
    }

    /**
     * Not synchronized, unlike getInstance(). If an instance already exists, the context is
     * ignored and the existing instance is returned.
     */
    @Deprecated
    public static AdsManager getInstance(Context context) {
        if (instance == null) instance = new AdsManager(context);
        return instance;
    }

    /**
     * Looks only at the head of the queue-1 list for the given kind, and any other flag value does
     * nothing. It runs on a pool thread when called by the scheduled tasks and on the main thread
     * when called for handler message 70002.
     */
    private void handleBannerRequestInQueue(int adType) {
        switch (adType) {
            case AD_BANNER:
                if (!cacheBannersQueue.isEmpty()) doBannerReq(cacheBannersQueue.get(0), 1);
                break;
            case AD_RECT:
                if (!cacheRectsQueue.isEmpty())
                    doRectReq(cacheRectsQueue.get(0));
                break;
        }
    }

    /**
     * Queue-2 version of handleBannerRequestInQueue, called by the second banner task and by
     * handler message 70003.
     */
    private void handleBannerRequestInQueue2(int adType) {
        switch (adType) {
            case AD_BANNER:
                if (!cacheBannersQueue2.isEmpty()) doBannerReq(cacheBannersQueue2.get(0), 2);
                break;
            case AD_RECT:
                if (!cacheRectsQueue2.isEmpty()) doRectReq(cacheRectsQueue2.get(0));
                break;
        }
    }

    /**
     * Routes queue-1 heads. Regular and house interstitials both go through doInterstitialReq with
     * fromQueue 1, and the log tag comes from the slot itself.
     */
    private void handleInterstitialRequestInQueue(int adType) {
        switch (adType) {
            case AD_INTERSTITIAL:
                if (!cacheInterstitialsQueue.isEmpty())
                    doInterstitialReq(cacheInterstitialsQueue.get(0), 1);
                break;
            case AD_HOUSE_INTERSITIAL:
                if (!cacheHouseInterstitialsQueue.isEmpty())
                    doInterstitialReq(cacheHouseInterstitialsQueue.get(0), 1);
                break;

            case AD_REWARDED:
                if (!cacheRewardsQueue.isEmpty()) doRewardReq(cacheRewardsQueue.get(0));
                break;
        }
    }

    /**
     * Queue-2 version, with fromQueue 2 passed on so that tryRemoveFromQueue and the logs see the
     * right queue.
     */
    private void handleInterstitialRequestInQueue2(int adType) {
        switch (adType) {
            case AD_INTERSTITIAL:
                if (!cacheInterstitialsQueue2.isEmpty())
                    doInterstitialReq(cacheInterstitialsQueue2.get(0), 2);
                break;
            case AD_HOUSE_INTERSITIAL:
                if (!cacheHouseInterstitialsQueue2.isEmpty())
                    doInterstitialReq(cacheHouseInterstitialsQueue2.get(0), 2);
                break;
            case AD_REWARDED:
                if (!cacheRewardsQueue2.isEmpty()) doRewardReq(cacheRewardsQueue2.get(0));
                break;
        }
    }

    /**
     * Does nothing without a remote config, so the defaults, or the values from an earlier call,
     * stay in place. Tasks that are already running keep the period they were scheduled with.
     */
    private void initAllIntervalValues() {
        if (null != mAdsRemoteConfig) {
            mQ1Q2Interval = mAdsRemoteConfig.getRequestTimeInterval();
            mBannerQ1Interval = mAdsRemoteConfig.getBannerQ1Timer();
            mBannerQ2Interval = mAdsRemoteConfig.getBannerQ2Timer();

            mInterstitialQ1Interval = mAdsRemoteConfig.getInterstitialQ1Timer();
            mInterstitialQ2Interval = mAdsRemoteConfig.getInterstitialQ2Timer();
        }
    }

    /**
     * Starts two fixed-rate tasks whose first delay equals their period. With Q1 = 10 and Q2 = 15,
     * queue 1 ticks at 10 s, 20 s and so on, and queue 2 at 15 s, 30 s. A period of 0 or less
     * makes scheduleAtFixedRate throw IllegalArgumentException.
     */
    private void initBannerQueueTimer() {
        initAllIntervalValues();
        mScheduledFuture1 = BaseInternalManager.getInstance().getScheduledThreadPool().scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        handleBannerRequestInQueue(AD_BANNER);
                    }
                },
                getFirstTime(mBannerQ1Interval),
                mBannerQ1Interval * 1000, TimeUnit.MILLISECONDS);

        mScheduledFuture2 = BaseInternalManager.getInstance().getScheduledThreadPool().scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        handleBannerRequestInQueue2(AD_BANNER);
                    }
                },
                getFirstTime(mBannerQ2Interval),
                mBannerQ2Interval * 1000, TimeUnit.MILLISECONDS);


    }

    /**
     * Message codes 70002 and 70003 drain the banner queues 1 and 2, 70004 and 70005 the
     * interstitial queues, and 70006 and 70007 the house-interstitial queues. Because of the null
     * check, repeated setup calls keep the same handler.
     */
    private void initHandler() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case 70002:
                            handleBannerRequestInQueue(AD_BANNER);
                            break;
                        case 70003:
                            handleBannerRequestInQueue2(AD_BANNER);
                            break;
                        case 70004:
                            handleInterstitialRequestInQueue(AD_INTERSTITIAL);
                            break;
                        case 70005:
                            handleInterstitialRequestInQueue2(AD_INTERSTITIAL);
                            break;
                        case 70006:
                            handleInterstitialRequestInQueue(AD_HOUSE_INTERSITIAL);
                            break;
                        case 70007:
                            handleInterstitialRequestInQueue2(AD_HOUSE_INTERSITIAL);
                            break;
                    }
                }
            };
        }
    }

    /**
     * House interstitials use the interstitial intervals, so with the same config they tick on the
     * same periods as regular interstitials.
     */
    private void initHouseInterstitialQueueTimer() {
        initAllIntervalValues();
        mScheduledFuture5 = BaseInternalManager.getInstance().getScheduledThreadPool().scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        handleInterstitialRequestInQueue(AD_HOUSE_INTERSITIAL);
                    }
                },
                getFirstTime(mInterstitialQ1Interval),
                mInterstitialQ1Interval * 1000, TimeUnit.MILLISECONDS);

        mScheduledFuture6 = BaseInternalManager.getInstance().getScheduledThreadPool().scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        handleInterstitialRequestInQueue2(AD_HOUSE_INTERSITIAL);
                    }
                },
                getFirstTime(mInterstitialQ2Interval),
                mInterstitialQ2Interval * 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * Tasks 3 and 4 drain the regular interstitial queues on the Q1 and Q2 interstitial periods.
     */
    private void initInterstitialQueueTimer() {
        initAllIntervalValues();

        mScheduledFuture3 = BaseInternalManager.getInstance().getScheduledThreadPool().scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        handleInterstitialRequestInQueue(AD_INTERSTITIAL);
                    }
                },
                getFirstTime(mInterstitialQ1Interval),
                mInterstitialQ1Interval * 1000, TimeUnit.MILLISECONDS);

        mScheduledFuture4 = BaseInternalManager.getInstance().getScheduledThreadPool().scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        handleInterstitialRequestInQueue2(AD_INTERSTITIAL);
                    }
                },
                getFirstTime(mInterstitialQ2Interval),
                mInterstitialQ2Interval * 1000, TimeUnit.MILLISECONDS);


    }

    /**
     * Starts all six pacing tasks. Each init method re-reads the intervals before it schedules.
     */
    private void initTimers() {
        initBannerQueueTimer();
        initInterstitialQueueTimer();
        initHouseInterstitialQueueTimer();
    }

    //有无远程配置
    private boolean isRemoteIdNullOrEmpty(Object object) {
        boolean result = true;
        AdsRemoteConfig config = getInstance().getRemoteConfig();
        if (config == null) return true;
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (object instanceof AdUnit) {
            boolean isTablet = AppUtils.isTablet(context);
            // The ID depends on device class, for banners, interstitials and house interstitials.
            String bannerId = isTablet ? config.getPadBannerIds() : config.getPhoneBannerIds();
            result = TextUtils.isEmpty(bannerId);
        } else if (object instanceof AdUnitSlot) {
            AdUnitSlot adUnitSlot = (AdUnitSlot) object;

            if (adUnitSlot.getType() == 1) {
                boolean isTablet = AppUtils.isTablet(context);
                String id = isTablet ? config.getPadInterstitialCrossIds() : config.getPhoneInterstitialCrossIds();
                result = TextUtils.isEmpty(id);
            } else {
                boolean isTablet = AppUtils.isTablet(context);
                String id = isTablet ? config.getPadInterstitialIds() : config.getPhoneInterstitialIds();
                result = TextUtils.isEmpty(id);
            }
        }
        return result;
    }

    /**
     * Returns true when there is no config or when the remote list of 1-based queue-1 positions
     * for the kind is empty. An empty list therefore falls back to the local position rule instead
     * of sending everything to queue 2.
     */
    private boolean isRemoteQueue1RuleNullOrEmpty(Object object) {
        boolean result = true;
        AdsRemoteConfig config = getInstance().getRemoteConfig();
        if (config == null) return true;

        if (object instanceof AdUnit) {
            List<Integer> banner = config.getBannerInQ1Ids();
            result = banner.isEmpty();
        } else if (object instanceof AdUnitSlot) {
            AdUnitSlot adUnitSlot = (AdUnitSlot) object;
            if (adUnitSlot.getType() == 1) {
                List<Integer> inter = config.getInterstitialCrossInQ1Ids();
                result = inter.isEmpty();
            } else {
                List<Integer> inter = config.getInterstitialInQ1Ids();
                result = inter.isEmpty();
            }
        }
        return result;
    }

    /**
     * cancel(false) lets a tick that is already running finish but stops all later ones. Each
     * field is set to null, so a second call is a no-op. After the handler is dropped, initHandler
     * builds a new one.
     */
    private void releaseTimerAndHandler() {
        if (mBannerQueue1Timer != null) {
            mBannerQueue1Timer.purge();
            mBannerQueue1Timer.cancel();
            mBannerQueue1Timer = null;
        }
        if (mBannerQueue2Timer != null) {
            mBannerQueue2Timer.purge();
            mBannerQueue2Timer.cancel();
            mBannerQueue2Timer = null;
        }

        if (mInterstitialQueue1Timer != null) {
            mInterstitialQueue1Timer.purge();
            mInterstitialQueue1Timer.cancel();
            mInterstitialQueue1Timer = null;
        }
        if (mInterstitialQueue2Timer != null) {
            mInterstitialQueue2Timer.purge();
            mInterstitialQueue2Timer.cancel();
            mInterstitialQueue2Timer = null;
        }


        if (mScheduledFuture1 != null) {
            mScheduledFuture1.cancel(false);
            mScheduledFuture1 = null;
        }

        if (mScheduledFuture2 != null) {
            mScheduledFuture2.cancel(false);
            mScheduledFuture2 = null;
        }

        if (mScheduledFuture3 != null) {
            mScheduledFuture3.cancel(false);
            mScheduledFuture3 = null;
        }

        if (mScheduledFuture4 != null) {
            mScheduledFuture4.cancel(false);
            mScheduledFuture4 = null;
        }

        if (mScheduledFuture5 != null) {
            mScheduledFuture5.cancel(false);
            mScheduledFuture5 = null;
        }

        if (mScheduledFuture6 != null) {
            mScheduledFuture6.cancel(false);
            mScheduledFuture6 = null;
        }

        if (mHandler != null) {
            mHandler.removeMessages(70002);
            mHandler.removeMessages(70003);
            mHandler.removeMessages(70004);
            mHandler.removeMessages(70005);
            mHandler = null;
        }
    }

    /**
     * The stored JSON under "tag_for_child" takes priority. If it is absent, or if parsing yields
     * null, the values come from manifest metadata, and missing metadata leaves AdConfig's
     * defaults. The result is applied globally through MobileAds.setRequestConfiguration.
     */
    private void tagForChildAdsConfiguration() {
        String adConfigJson = BaseInternalManager.getLocalValue("tag_for_child");
        AdConfig config = null;
        if (!TextUtils.isEmpty(adConfigJson)) {
            config = AppUtils.fromJson(adConfigJson, AdConfig.class);
        }
        if (config == null) {
            config = new AdConfig();
            Context context = CustomActivityManager.getInstance().getApplicationContext();
            if (context != null) {
                String maxAdRating = AppUtils.getMetaData(context, "DFF_MaxAdContentRating");
                if (!TextUtils.isEmpty(maxAdRating)) {
                    config.setMaxAdContentRating(maxAdRating);
                }

                String hasTagForChild = AppUtils.getMetaData(context, "DFF_TagForChildren");
                if (!TextUtils.isEmpty(hasTagForChild)) {
                    // The comparison is exact and case-sensitive, so "True" or "1" gives
                    // TAG_FALSE.
                    if ("true".equals(hasTagForChild)) {
                        config.setTagForChildDirectedTreatment(AdConfig.TAG_TRUE);
                    } else {
                        config.setTagForChildDirectedTreatment(AdConfig.TAG_FALSE);
                    }
                }
            }
        }

        TLog.i(TAG, "tagForChildAdsConfiguration:TAG_FOR_CHILD_DIRECTED_TREATMENT = " + config.getTagForChildDirectedTreatment() + " MAX_AD_CONTENT_RATING = " + config.getMaxAdContentRating());
        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder()
                .setTagForChildDirectedTreatment(config.getTagForChildDirectedTreatment())
                .setMaxAdContentRating(config.getMaxAdContentRating()).build());
    }

    /**
     * Passes straight through to AppUtils. The unregister method below undoes it.
     */
    public static void registerContextForBanner(Context context) {
        AppUtils.registerContextForBanner(context);
    }

    public static void unRegisterContextForBanner(Context context) {
        AppUtils.unRegisterContextForBanner(context);
    }

    @Deprecated
    private AdsManager(Context context) {
        if (context instanceof Activity) {
            this.context = context.getApplicationContext();
        } else {
            this.context = context;
        }
    }

    /**
     * Ignores null, and it never queues objects other than AdUnit and AdUnitSlot. unitCount
     * matters only for the local rule. With unitCount 5, 5 / 2 + 1 = 3, so indexes 0 to 2 go to
     * queue 1 and indexes 3 and 4 go to queue 2.
     */
    public synchronized void cacheToQueue(int unitCount, Object object) {
        if (object == null) return;
        if (object instanceof AdUnit) {
            AdUnit adUnit = (AdUnit) object;

            int index = adUnit.getIndex();
            if (canCacheInQueue1(unitCount, index, object)) {
                // contains relies on AdUnit's equals, so an equal unit is not added twice to the
                // same list.
                if (!cacheBannersQueue.contains(adUnit)) cacheBannersQueue.add(adUnit);
            } else {
                if (!cacheBannersQueue2.contains(adUnit)) cacheBannersQueue2.add(adUnit);
            }
        } else if (object instanceof AdUnitSlot) {
            AdUnitSlot adSlot = (AdUnitSlot) object;

            int index = adSlot.getIndex();
            if (adSlot.getType() == 1) {
                if (canCacheInQueue1(unitCount, index, object)) {
                    if (!cacheHouseInterstitialsQueue.contains(adSlot))
                        cacheHouseInterstitialsQueue.add(adSlot);
                } else {
                    if (!cacheHouseInterstitialsQueue2.contains(adSlot))
                        cacheHouseInterstitialsQueue2.add(adSlot);
                }
            } else {
                if (canCacheInQueue1(unitCount, index, object)) {
                    if (!cacheInterstitialsQueue.contains(adSlot)) cacheInterstitialsQueue.add(adSlot);
                } else {
                    if (!cacheInterstitialsQueue2.contains(adSlot)) cacheInterstitialsQueue2.add(adSlot);
                }
            }
        }
    }

    @Deprecated
    public void destory() {
        BannerAds.onDestroy();
        RectAds.onDestroy();
        InterstitialAds.onDestroy();
        HouseInterstitialAds.onDestroy();
        RewardedAds.onDestroy();
        AdmobNativeAdsHelper.destroy();
    }

    /**
     * Reads a manifest metadata value by key. Returns null for an empty key or when no application
     * context is available.
     */
    public String getAdAdapterName(String key) {
        String ret = null;
        if (!TextUtils.isEmpty(key)) {
            Context context = CustomActivityManager.getInstance().getApplicationContext();
            if (context != null) {
                ret = AppUtils.getMetaData(context, key);
            }
        }
        return ret;
    }

    /**
     * type is ignored. Returns the banner view height, or 0 when there is no BannerAds instance.
     * getAdBannerWidth follows the same rule.
     */
    public int getAdBannerHeight(int type) {
        int height = 0;
        if (BannerAds.getInstance() != null) {
            height = BannerAds.getInstance().getAdViewHeight();
        }
        return height;
    }

    public int getAdBannerWidth(int type) {
        int width = 0;
        if (BannerAds.getInstance() != null) {
            width = BannerAds.getInstance().getAdViewWidth();
        }
        return width;
    }

    /**
     * Returns "" for every type without an ID here: rewarded, native, none, rect and unknown
     * values. It also returns "" when the ad object reports a null ID. For rewarded ads,
     * getInstance is called but no ID is read.
     */
    public String getAdid(int type) {
        AdType adtype = getAdType(type);
        String id = "";

        switch (adtype) {
            case AdTypeBannerAds:
                if (BannerAds.getInstance() != null) {
                    id = BannerAds.getInstance().mBanner.getAdUnitId();
                }
                break;
            case AdTypeInterstitialAds:
                if (InterstitialAds.getInstance() != null) {
                    id = InterstitialAds.getInstance().mInterstitial.getAdUnitId();
                }
                break;
            case AdTypeHouseInterstitialAds:
                if (HouseInterstitialAds.getInstance() != null) {
                    id = HouseInterstitialAds.getInstance().mInterstitial.getAdUnitId();
                }
                break;
            case AdTypeRewardedAds:
                RewardedAds.getInstance();
                break;
            case AdTypeNativeAds:
                break;
            case AdTypeNone:
                break;
            default:
                break;
        }

        if (id == null) {
            id = "";
        }
        return id;
    }

    public String getGameObjName() {
        return gameObjName;
    }

    /**
     * Null until setRemoteConfig has been called.
     */
    public AdsRemoteConfig getRemoteConfig() {
        return mAdsRemoteConfig;
    }

    public UnityMessageListener getUnityMsgLister() {
        return unityMessageListener;
    }

    /**
     * If the application context is null, it returns before setting the flag, so a later call
     * tries again. The child-directed settings are applied before the background initialization is
     * started.
     */
    public void initMediationAdsSDKs() {

        if(bInitedMediationAdsSDK)
            return;

        final Context appContext = CustomActivityManager.getInstance().getApplicationContext();
        if (appContext == null) return;
        AdsRemoteConfig config = getInstance().getRemoteConfig();

        String appId = AppUtils.getMetaData(appContext, "ADMOB_APP_ID");
        // A non-empty remote AdMob app ID replaces the manifest value.
        if (config != null && !TextUtils.isEmpty(config.getAdmobAppId())) {
            appId = config.getAdmobAppId();
        }
        //set "is_children_directed" config
        tagForChildAdsConfiguration();

        //init in background
        BaseInternalManager.getInstance().getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // Measures from the start of the pool task to the completion callback, which
                // covers the time spent in MobileAds.initialize.
                long startTimestamp = System.currentTimeMillis();
                MobileAds.initialize(appContext, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        long usedTime = System.currentTimeMillis() - startTimestamp;
                        TLog.e(TAG, "onInitializationComplete:" + usedTime + " ms");
                    }
                });
            }
        });

        CustomActivityManager.getInstance().getMainActivity();

        bInitedMediationAdsSDK = true;
    }

    /**
     * Only the first call after a start or a recovery acts. Queued units stay in their lists, so
     * recoveryAds resumes with the same queues.
     */
    public void interruptAds() {
        if (!mAdsInterrupted) {
            mAdsInterrupted = true;
            releaseTimerAndHandler();
            BannerAds.getInstance().interruptRequests();
            InterstitialAds.getInstance().interruptRequests();
            HouseInterstitialAds.getInstance().interruptRequests();
            RectAds.getInstance().interruptRequests();
            RewardedAds.getInstance().interruptRequests();
        }
    }

    public boolean isAdsInterrupted() {
        return mAdsInterrupted;
    }


    /**
     * Sends the numeric type as a string. A type whose value is 2 gives {"ad_type":"2"} to the
     * Unity method "OnAdsClicked" on gameObjName.
     */
    @Override
    public synchronized void onAdsClicked(AdType type) {
        TLog.d(TAG, "call back onAdsClicked----" + type);
        if (unityMessageListener != null) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("ad_type", String.valueOf(type.getValue()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            unityMessageListener.sendMessage(getGameObjName(), "OnAdsClicked", obj.toString());
        }
    }


    @Override
    public void onAdsClickedWithInfo(AdType type, Object adObject) {
    }


    /**
     * Same message shape as onAdsClicked, sent to the Unity method "OnAdsCollapsed".
     */
    @Override
    public synchronized void onAdsCollapsed(AdType type) {
        TLog.d(TAG, " call back onAdsCollapsed----" + type);
        if (unityMessageListener != null) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("ad_type", String.valueOf(type.getValue()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            unityMessageListener.sendMessage(getGameObjName(), "OnAdsCollapsed", obj.toString());
        }
    }

    @Override
    public void onAdsCollapsedWithInfo(AdType type, Object adObject) {
    }

    /**
     * Sends {"ad_type": ...} to the Unity method "OnAdsExpanded". The WithInfo variant below uses
     * the same method name.
     */
    @Override
    public synchronized void onAdsExpanded(AdType type) {
        TLog.d(TAG, "call back onAdsExpanded----" + type);
        if (unityMessageListener != null) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("ad_type", String.valueOf(type.getValue()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            unityMessageListener.sendMessage(getGameObjName(), "OnAdsExpanded", obj.toString());
        }
    }

    /**
     * Not synchronized, unlike onAdsExpanded. It sends the same Unity method name and adds "ad_id"
     * only when the unit or slot has a non-empty ID, so the receiver may see either shape.
     */
    @Override
    public void onAdsExpandedWithInfo(AdType type, Object adObject) {
        if (unityMessageListener != null) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("ad_type", String.valueOf(type.getValue()));
                String adId = getAdIdFromAdObj(adObject);
                if (!TextUtils.isEmpty(adId)) {
                    obj.put("ad_id", adId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            unityMessageListener.sendMessage(getGameObjName(), "OnAdsExpanded", obj.toString());
        }

    }

    /**
     * error_msg carries ade.toString(). Both fields are strings inside a single JSON object sent
     * to "OnAdsFailed".
     */
    @Override
    public synchronized void onAdsFailed(AdType type, AdsErrorCode ade) {
        TLog.d(TAG, "call back onAdsFailed----" + type);
        if (unityMessageListener != null) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("ad_type", String.valueOf(type.getValue()));
                obj.put("error_msg", ade.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            unityMessageListener.sendMessage(getGameObjName(), "OnAdsFailed", obj.toString());
        }
    }

    @Override
    public void onAdsFailedWithInfo(AdType type, AdsErrorCode ade, Object adObject) {
    }

    /**
     * Sends {"ad_type": ...} to the Unity method "OnAdsLoaded" whenever a listener is set.
     */
    @Override
    public synchronized void onAdsLoaded(AdType type) {
        TLog.d(TAG, "call back onAdsLoaded----" + type);
        if (unityMessageListener != null) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("ad_type", String.valueOf(type.getValue()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            unityMessageListener.sendMessage(getGameObjName(), "OnAdsLoaded", obj.toString());
        }
    }


    @Override
    public void onAdsLoadedWithInfo(AdType type, Object adObject) {
    }

    /**
     * Sends every field as a string. ("coins", 50, false) gives
     * {"item_name":"coins","amount":"50","isskipped":"0"}. A null itemName leaves out item_name,
     * because JSONObject.put with a null value removes the key.
     */
    @Override
    public synchronized void onRewarded(String itemName, int value, boolean skipped) {
        TLog.d(TAG, "call back onRewarded----");
        if (unityMessageListener != null) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("item_name", itemName);
                obj.put("amount", String.valueOf(value));
                obj.put("isskipped", String.valueOf(skipped ? 1 : 0));
                unityMessageListener.sendMessage(getGameObjName(), "OnRewarded", obj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * appIds is a comma-separated list of entries, each a prefix followed by a value. For
     * "admob:abc,other:xyz" and id "admob:", the result is "abc". Matching is by prefix on the
     * first entry that fits, and entries are not trimmed, so a space after a comma prevents a
     * match. Returns null when there is no config, either string is empty, or nothing matches.
     */
    public String parseAppIDFromRemote(String id) {
        AdsRemoteConfig config = getRemoteConfig();
        String ret = null;
        if (config != null) {
            String appIds = config.getAppIds();
            if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(appIds)) {
                String[] idArray = appIds.split(",");
                if (idArray.length > 0) {
                    for (String str : idArray) {
                        if (str.startsWith(id)) {
                            ret = str.substring(id.length());
                            break;
                        }
                    }
                }
            }
        }
        return ret;
    }

    @Deprecated
    protected void preloadAd(int type) {
        AdType adType = getAdType(type);
        switch (adType) {
            case AdTypeBannerAds:
                if (BannerAds.getInstance() != null) {
                    BannerAds.getInstance().preload();
                }
                break;
            case AdTypeRectAds:
                if (RectAds.getInstance() != null) {
                    RectAds.getInstance().preload();
                }
                break;
            case AdTypeInterstitialAds:
                if (InterstitialAds.getInstance() != null) {
                    InterstitialAds.getInstance().preload();
                }
                break;
            case AdTypeHouseInterstitialAds:
                if (HouseInterstitialAds.getInstance() != null) {
                    HouseInterstitialAds.getInstance().preload();
                }
                break;
            case AdTypeRewardedAds:
                if (RewardedAds.getInstance() != null) {
                    RewardedAds.getInstance().preload();
                }
                break;
            case AdTypeNativeAds:
                break;
            case AdTypeNone:
                break;
            default:
                break;
        }
    }

    /**
     * Preloads each type that setup marked as inited. House interstitials are preloaded whenever
     * their instance exists, without the inited check.
     */
    public void preloadAll() {
        if (BannerAds.getInstance().isInited()) {
            BannerAds.getInstance().preload();
        }
        if (RectAds.getInstance().isInited()) {
            RectAds.getInstance().preload();
        }
        if (InterstitialAds.getInstance().isInited()) {
            InterstitialAds.getInstance().preload();
        }
        if (HouseInterstitialAds.getInstance() != null) {
            HouseInterstitialAds.getInstance().preload();
        }
        if (RewardedAds.getInstance().isInited()) {
            RewardedAds.getInstance().preload();
        }
    }

    /**
     * Acts only when ads are interrupted. It rebuilds the handler and all six pacing tasks,
     * re-reading the intervals, even for kinds that were never set up. Ticks on empty lists do
     * nothing.
     */
    public void recoveryAds() {
        if (mAdsInterrupted) {
            mAdsInterrupted = false;
            initHandler();
            initTimers();
            BannerAds.getInstance().recoveryRequests();
            InterstitialAds.getInstance().recoveryRequests();
            HouseInterstitialAds.getInstance().recoveryRequests();
            RectAds.getInstance().recoveryRequests();
            RewardedAds.getInstance().recoveryRequests();
        }
    }

    /**
     * Only banners can be removed. Every other type is a no-op.
     */
    public void removeAd(int type) {
        AdType adType = getAdType(type);
        switch (adType) {
            case AdTypeBannerAds:
                if (BannerAds.getInstance() != null) {
                    BannerAds.getInstance().remove();
                }
                break;
            case AdTypeNone:
                break;
            default:
                break;
        }
    }

    /**
     * Removes the unit from both queues of its kind. A type-1 slot is removed from the
     * house-interstitial lists, and any other slot from the regular interstitial lists.
     * remove(Object) uses equals and drops the first match.
     */
    public synchronized void removeFromQueue(Object object) {
        if (object == null) return;
        if (object instanceof AdUnit) {
            if (cacheBannersQueue.contains(object)) cacheBannersQueue.remove(object);
            if (cacheBannersQueue2.contains(object)) cacheBannersQueue2.remove(object);
        }
        if (object instanceof AdUnitSlot) {
            AdUnitSlot adSlot = (AdUnitSlot) object;
            if (adSlot.getType() != 1) {
                if (cacheInterstitialsQueue.contains(object)) cacheInterstitialsQueue.remove(object);
                if (cacheInterstitialsQueue2.contains(object)) cacheInterstitialsQueue2.remove(object);
            } else {
                if (cacheHouseInterstitialsQueue.contains(object)) cacheHouseInterstitialsQueue.remove(object);
                if (cacheHouseInterstitialsQueue2.contains(object)) cacheHouseInterstitialsQueue2.remove(object);
            }
        }
        if (object instanceof RewardedAd) {
            if (cacheRewardsQueue.contains(object)) cacheRewardsQueue.remove(object);
            if (cacheRewardsQueue2.contains(object)) cacheRewardsQueue2.remove(object);
        }
        if (object instanceof SingleRect) {
            if (cacheRectsQueue.contains(object)) cacheRectsQueue.remove(object);
            if (cacheRectsQueue2.contains(object)) cacheRectsQueue2.remove(object);
        }
    }

    /**
     * Applies only to banners. The layout value is passed through unchanged.
     */
    public void setBannerPosition(int type, int layout) {
        AdType adType = getAdType(type);
        switch (adType) {
            case AdTypeBannerAds:
                if (BannerAds.getInstance() != null) {
                    BannerAds.getInstance().setLayout(layout);
                }
                break;
            case AdTypeNone:
                break;
            default:
                break;
        }
    }

    public void setBannerPositionXY(int x, int y) {
        if (BannerAds.getInstance() != null) {
            BannerAds.getInstance().setPosition(x, y);
        }
    }

    public void setBannerPositionY(int y) {
        if (BannerAds.getInstance() != null) {
            BannerAds.getInstance().setPositionVertical(y);
        }
    }

    public void setGameObjName(String name) {
        this.gameObjName = name;
    }

    /**
     * Inverts the flag: hidden == true becomes setVisible(false). Only banners respond.
     */
    @Deprecated
    protected void setHidden(int type, boolean hidden) {
        AdType adType = getAdType(type);
        switch (adType) {
            case AdTypeBannerAds:
                if (BannerAds.getInstance() != null) {
                    boolean enable = !hidden;
                    BannerAds.getInstance().setVisible(enable);
                }
                break;
            case AdTypeNone:
                break;
            default:
                break;
        }
    }

    /**
     * Applies only to banners. Other types are silently ignored.
     */
    public void setRefreshInterval(int type, int time) {
        AdType adType = getAdType(type);
        if (adType == AdType.AdTypeBannerAds) {
            if (BannerAds.getInstance() != null) {
                BannerAds.getInstance().setRefreshInterval(time);
            }
        }


    }

    /**
     * Queue placement uses the new config from the next cacheToQueue call, while the intervals
     * change only when a queue timer is next started.
     */
    public void setRemoteConfig(AdsRemoteConfig config) {
        this.mAdsRemoteConfig = config;
    }

    public void setUnityMsgLister(UnityMessageListener listener) {
        this.unityMessageListener = listener;
    }

    /**
     * type is a bit mask of AD_* flags; for example, 5 sets up banners and interstitials.
     * Scheduled tasks are not started here. They start through startQueueTimer or recoveryAds,
     * while the handler is created at the end.
     */
    public void setup(int type, boolean debug) {
        if (!AppPlateform.isAndroid() && !AppPlateform.isUnity3D()) {
            // In this branch, for platforms that are neither Android nor Unity3D, the JNI wrappers
            // are used, and AD_RECT is not handled.
            if ((type & AD_BANNER) == AD_BANNER) {
                BannerAdsJni.getInstance().setDebugMode(debug);
                BannerAdsJni.getInstance().setInited(true);
            }

            if ((type & AD_INTERSTITIAL) == AD_INTERSTITIAL) {
                InterstitialAdsJni.getInstance().setDebugMode(debug);
                InterstitialAdsJni.getInstance().setInited(true);
            }

            // House interstitials share InterstitialAdsJni here and only have debug mode set. No
            // inited flag is set for them.
            if ((type & AD_HOUSE_INTERSITIAL) == AD_HOUSE_INTERSITIAL) {
                InterstitialAdsJni.getInstance().setDebugMode(debug);
            }

            if ((type & AD_REWARDED) == AD_REWARDED) {
                RewardedAdsJni.getInstance().setDebugMode(debug);
                RewardedAdsJni.getInstance().setInited(true);
            }
        } else {
            if ((type & AD_BANNER) == AD_BANNER) {
                BannerAds.getInstance().setDebugMode(debug);
                BannerAds.getInstance().setInited(true);
                // The manager is registered as the listener only under Unity3D, so its callbacks
                // reach Unity. On plain Android no listener is set here.
                if (AppPlateform.isUnity3D()) BannerAds.getInstance().setAdsListener(this);
            }

            if ((type & AD_RECT) == AD_RECT) {
                RectAds.getInstance().setDebugMode(debug);
                RectAds.getInstance().setInited(true);

                if (AppPlateform.isUnity3D()) RectAds.getInstance().setAdsListener(this);
            }

            if ((type & AD_INTERSTITIAL) == AD_INTERSTITIAL) {
                InterstitialAds.getInstance().setDebugMode(debug);
                InterstitialAds.getInstance().setInited(true);
                if (AppPlateform.isUnity3D()) InterstitialAds.getInstance().setAdsListener(this);
            }

            if ((type & AD_HOUSE_INTERSITIAL) == AD_HOUSE_INTERSITIAL) {
                HouseInterstitialAds.getInstance().setDebugMode(debug);
                HouseInterstitialAds.getInstance().setInited(true);
                if (AppPlateform.isUnity3D()) HouseInterstitialAds.getInstance().setAdsListener(this);
            }

            if ((type & AD_REWARDED) == AD_REWARDED) {
                RewardedAds.getInstance().setDebugMode(debug);
                RewardedAds.getInstance().setInited(true);
                if (AppPlateform.isUnity3D()) RewardedAds.getInstance().setAdsListener(this);
            }
        }

        initHandler();
    }

    /**
     * Returns false while ads are interrupted. For banners it returns true whenever an instance
     * exists, because the result of show() is not read. Rect, native, none and unknown values
     * return false.
     */
    public boolean showAd(int type) {
        if (mAdsInterrupted) {
            TLog.w(TAG, "ads is interrupted, show failed");
            return false;
        }
        AdType adType = getAdType(type);
        boolean ret = false;
        switch (adType) {
            case AdTypeBannerAds:
                if (BannerAds.getInstance() != null) {
                    BannerAds.getInstance().show();
                    ret = true;
                }
                break;
            case AdTypeInterstitialAds:
                if (InterstitialAds.getInstance() != null) {
                    ret = InterstitialAds.getInstance().show();
                }
                break;
            case AdTypeHouseInterstitialAds:
                if (HouseInterstitialAds.getInstance() != null) {
                    ret = HouseInterstitialAds.getInstance().show();
                }
                break;
            case AdTypeRewardedAds:
                if (RewardedAds.getInstance() != null) {
                    ret = RewardedAds.getInstance().show();
                }
                break;
            case AdTypeNativeAds:
                break;
            case AdTypeNone:
                break;
            case AdTypeRectAds:
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Expects a single flag, not a mask. A combined value such as 5 matches no case and starts
     * nothing, and AD_RECT and AD_REWARDED start nothing either. Each call schedules a new pair of
     * tasks.
     */
    public void startQueueTimer(int type) {
        switch (type) {
            case AD_BANNER:
                initBannerQueueTimer();
                break;
            case AD_INTERSTITIAL:
                initInterstitialQueueTimer();
                break;
            case AD_HOUSE_INTERSITIAL:
                initHouseInterstitialQueueTimer();
                break;
            default:
                break;
        }
    }
}
