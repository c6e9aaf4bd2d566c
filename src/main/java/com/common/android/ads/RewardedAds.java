/*
 * A process-wide entry point for rewarded ads. It hands its calls to the BaseRewarded returned by
 * RewardedAdsProvider.getInstance(), and its methods do nothing or return false when that delegate
 * is null. preload and recoveryRequests run only after setInited(true). The static onDestroy
 * destroys the delegate and clears the instance, so the next getInstance call builds a new one
 * that fetches the provider again.
 */
package com.common.android.ads;

import android.app.Activity;
import android.content.Context;

import com.common.android.ads.base.BaseRewarded;
import com.common.android.ads.listener.AdsAnalyticsListener;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.multiple.RewardedAdsProvider;

public class RewardedAds {
    @Deprecated
    protected RewardedAds(Context context) {
        // An Activity is swapped for its application context so the singleton does not keep the
        // Activity alive.
        if (context instanceof Activity) {
            this.context = context.getApplicationContext();
        } else {
            this.context = context;
        }
        init();
    }


    /**
     * 获取实例
     *
     * @param context
     */
    @Deprecated
    public static RewardedAds getInstance(Context context) {
        // Only the first call builds the instance, so the context passed on later calls is
        // ignored.
        if (_instance == null) {
            _instance = new RewardedAds(context);
        }
        return _instance;
    }

    protected RewardedAds() {
        init();
    }


    /**
     * 激励广告推荐方式
     *
     * @return
     */
    public static RewardedAds getInstance() {
        // Double-checked creation under the class lock.
        if (_instance == null) {
            synchronized (RewardedAds.class) {
                if (_instance == null) {
                    _instance = new RewardedAds();
                }
            }
        }
        return _instance;
    }


    /**
     * 初始化判断逻辑
     *
     * @return
     */
    public boolean isInited() {
        return bInited;
    }

    /**
     * 资源回收方式
     */
    public static void onDestroy() {
        // Destroys the delegate and then drops the singleton, which leaves the inited flag false
        // on the next instance.
        if (_instance != null) {
            if (_instance.mRewarded != null) {
                _instance.mRewarded.destroy();
            }
            _instance = null;
        }
    }


    public void init() {
        mRewarded = RewardedAdsProvider.getInstance();
    }

    /**
     * 预加载槽位
     */
    public void preload() {
        // Does nothing until setInited(true) has been called.
        if (mRewarded != null && isInited()) {
            mRewarded.preload();
        }
    }

    /**
     * 暂停广告中所有的请求
     */
    public void interruptRequests() {
        if (mRewarded != null) {
            mRewarded.interruptRequests();
        }
    }

    /**
     * 恢复广告中所有的请求
     */
    public void recoveryRequests() {
        // Needs the inited flag as well, whereas interruptRequests does not.
        if (mRewarded != null && isInited()) {
            mRewarded.recoveryRequests();
        }
    }

    public void setInited(boolean flag) {
        bInited = flag;
    }


    public void setAdsAnalyticsListener(AdsAnalyticsListener analyticsListener) {
        if (mRewarded != null) {
            mRewarded.setAnalyticsListener(analyticsListener);
        }
    }

    public void setAdsListener(AdsListener adsListener) {
        if (mRewarded != null) {
            mRewarded.setAdsListener(adsListener);
        }
    }

    public void setDebugMode(boolean isDebug) {
        if (mRewarded != null) {
            mRewarded.setDebugMode(isDebug);
        }
    }

    /**
     * Returns the delegate's result, or false when there is no delegate.
     */
    public boolean show() {
        if (mRewarded != null) {
            return mRewarded.show();
        }
        return false;
    }


    /**
     * 预加载状况
     */
    public boolean isPreloaded() {
        // Reads the delegate's isLoaded(), not its preloaded flag.
        boolean ret = false;
        if (mRewarded != null) {
            ret = mRewarded.isLoaded();
        }
        return ret;
    }

    @Deprecated
    protected boolean isAutoShow() {
        boolean ret = false;
        if (mRewarded != null) {
            ret = mRewarded.isAutoShow();
        }
        return ret;
    }


    /**
     * 预加载状况
     */
    @Deprecated
    protected void setPreloadState(boolean flag) {
        if (mRewarded != null) {
            mRewarded.setPreloaded(flag);
        }
    }

    @Deprecated
    protected void setAutoShow(boolean flag) {
        if (mRewarded != null) {
            mRewarded.setAutoShow(flag);
        }
    }


    protected Context context;
    protected static RewardedAds _instance = null;
    private BaseRewarded mRewarded;
    private boolean bInited = false;
}
