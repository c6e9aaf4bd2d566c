/*
 * An abstract base for banner implementations. It holds their shared state: ad unit, listener, the
 * loaded, shown, requesting and paused flags, retry count, refresh interval and request delay. It
 * leaves the view, loading, attaching, refreshing and teardown to subclasses. handlePause and
 * handleResume pass events to an optional BannerActivityListener, but only for activities that
 * AppUtils.isContextRegisteredForBanner accepts. handleCreate only logs for those activities, and
 * the other lifecycle hooks do nothing by default.
 */
package com.common.android.ads.base;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.common.android.ads.listener.AdsAnalyticsListener;
import com.common.android.ads.listener.AdsListener;
import com.common.android.utils.AppUtils;
import com.common.android.utils.TLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

public abstract class BaseBanner {
    private static Map<Activity, ViewGroup> activityContainers = new HashMap<>();
    protected ViewGroup bannerContainer;
    protected String adUnitId;
    protected AdsListener listener;
    protected boolean loaded;
    protected boolean shown;
    protected boolean requesting = false;
    /**
     * Optional. It is called only from handlePause and handleResume, and only for registered
     * activities.
     */
    protected BannerActivityListener activityCallback;
    /**
     * Shared state that this base only declares. Subclasses read and update it.
     */
    protected int retryCount = 0;
    protected Handler handler = null;
    // 广告刷新间隔
    protected int refreshInterval = 60000;//ms
    // 请求延迟间隔
    protected int requestDelay = 5000;//ms
    protected FrameLayout.LayoutParams layoutParams;
    protected Timer timer = null;
    protected boolean paused = false;
    protected AdsAnalyticsListener analyticsListener;

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    /**
     * Measured size is 0 until the view has been through a layout pass, and also when there is no
     * view.
     */
    public int getBannerHeight() {
        int height = 0;
        if (getView() != null) {
            height = getView().getMeasuredHeight();
        }
        TLog.d(BaseBanner.class.getSimpleName(), "Banner height = " + height);
        return height;
    }

    public FrameLayout.LayoutParams getLayoutParams() {
        return layoutParams;
    }

    public int getBannerWidth() {
        int width = 0;
        if (getView() != null) {
            width = getView().getMeasuredWidth();
        }
        TLog.d(BaseBanner.class.getSimpleName(), "Banner width = " + width);
        return width;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public int getRefreshInterval() {
        return refreshInterval;
    }

    /**
     * Receives pause and resume events only for activities accepted by
     * AppUtils.isContextRegisteredForBanner.
     */
    public interface BannerActivityListener {
        public void onPaused(Activity context);

        public void onResumed(Activity context);
    }

    public boolean isShown() {
        return shown;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setAnalyticsListener(AdsAnalyticsListener analyticsListener) {
        this.analyticsListener = analyticsListener;
    }


    /**
     * true: pause, false: resume
     *
     * @param paused
     */
    public void setPaused(boolean paused) {
        // Only stores the flag. Subclasses decide what a paused banner does.
        this.paused = paused;
    }


    public void handleResume(Activity context) {
        // Events from activities not registered for banners are dropped before they are logged or
        // passed on.
        if (!AppUtils.isContextRegisteredForBanner(context)) {
            return;
        }
        TLog.d(BaseBanner.class.getSimpleName(), this + " ==>onActivityResumed->" + context);
        if (activityCallback != null) {
            activityCallback.onResumed(context);
        }
    }


    public void setAdsListener(AdsListener adsListener) {
        this.listener = adsListener;
    }

    public void setActivityCallback(BannerActivityListener callback) {
        this.activityCallback = callback;
    }


    public void handleCreate(Activity context, @Nullable Bundle savedInstanceState) {
        if (!AppUtils.isContextRegisteredForBanner(context)) {
            return;
        }
        TLog.d(BaseBanner.class.getSimpleName(), this + " ==>onActivityCreated->" + context);
    }


    public void handleDestroy(Activity context) {

    }

    /**
     * Unlike handleResume, this passes the event on without logging it.
     */
    public void handlePause(Activity context) {
        if (!AppUtils.isContextRegisteredForBanner(context)) {
            return;
        }
        if (activityCallback != null) {
            activityCallback.onPaused(context);
        }
    }

    /**
     * The start, stop, save-state and destroy hooks do nothing here. Subclasses override the ones
     * they need.
     */
    public void handleStart(Activity context) {

    }

    public void handleStop(Activity context) {

    }

    public void onSaveState(Activity context, Bundle out) {

    }


    public abstract View getView();

    public abstract void destroy();

    public abstract void interruptRequests();

    public abstract void preload();

    public abstract void recoveryRequests();

    public abstract void load();

    public abstract void attachTo(FrameLayout.LayoutParams layoutParams);


    public abstract void remove();

    /**
     * Stores the value in milliseconds, replacing the 60000 default. The base does not check the
     * range.
     */
    public void setRefreshInterval(int interval) {
        this.refreshInterval = interval;
    }

    /**
     * Does nothing in the base class.
     */
    public void setPreloadFlag(boolean b) {

    }

}
