/*
 * An abstract base for the rewarded ad delegates that RewardedAds forwards to. It holds the shared
 * ad unit, the loading, showing, preloaded, autoShow and paused flags, retry count, refresh
 * interval and a request delay of 10000 ms. Subclasses supply loading, showing, interrupting and
 * teardown.
 */
package com.common.android.ads.base;

import android.os.Handler;

import com.common.android.ads.listener.AdsAnalyticsListener;
import com.common.android.ads.listener.AdsListener;

import java.util.Timer;

public abstract class BaseRewarded {
    protected BaseRewarded() {

    }

    /**
     * The debug flag is written into autoShow. No separate debug field exists here.
     */
    public void setDebugMode(boolean isDebug) {
        this.autoShow = isDebug;
    }

    public static boolean globalEnabled = false;
    protected String adUnitId;
    protected boolean loading = false;
    protected boolean showing = false;
    protected AdsListener listener;
    protected boolean preloaded = false;
    protected boolean autoShow = false;
    protected Handler handler = null;
    // 广告刷新间隔
    protected int refreshInterval = 60000;//ms
    // 请求延迟间隔
    protected int requestDelay = 10000;//ms
    protected Timer timer = null;
    protected AdsAnalyticsListener analyticsListener;
    protected int retryCount = 0;
    protected boolean paused = false;

    public abstract boolean isLoaded();

    public abstract void interruptRequests();

    public abstract void recoveryRequests();

    public abstract boolean isAutoShow();

    public String getAdUnitId() {
        return adUnitId;
    }

    public abstract void destroy();

    public abstract void setAutoShow(boolean autoShow);

    public abstract boolean show();


    public abstract void preload();

    /**
     * Only stores the flag. RewardedAds.isPreloaded reports isLoaded() instead of this value.
     */
    public void setPreloaded(boolean flag) {
        this.preloaded = flag;
    }

    public boolean isPreloaded() {
        return preloaded;
    }

    public void setAnalyticsListener(AdsAnalyticsListener analyticsListener) {
        this.analyticsListener = analyticsListener;
    }

    public void setAdsListener(AdsListener adsListener) {
        this.listener = adsListener;
    }
}
