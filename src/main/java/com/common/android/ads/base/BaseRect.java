/*
 * An abstract base for the rect ad delegates that RectAds forwards to. It keeps shared state such
 * as the loaded and interrupted flags, pending count, refresh interval and request delay, and it
 * declares the view, loading and recycling methods that subclasses supply. handlePause and
 * handleResume pass events to an optional RectActivityListener only for activities accepted by
 * AppUtils.isContextRegisteredForRect. handleCreate logs for every activity, and the other hooks
 * do nothing.
 */
package com.common.android.ads.base;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.common.android.ads.listener.AdsAnalyticsListener;
import com.common.android.ads.listener.AdsListener;
import com.common.android.utils.AppUtils;
import com.common.android.utils.TLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public abstract class BaseRect {
    private static Map<Activity, ViewGroup> activityContainers = new HashMap<>();
    protected boolean loaded;
    protected boolean interrupted = false;
    protected RectActivityListener activityCallback;
    protected int pendingCount = 0;
    protected Handler handler = null;
    //广告刷新间隔
    protected int refreshInterval = 60 * 1000;//ms
    // 请求延迟间隔
    protected int requestDelay = 5000;//ms
    protected Timer timer = null;
    protected AdsListener listener;
    /**
     * Only stored by setDebugMode. Subclasses read it.
     */
    protected boolean debugMode = false;
    protected AdsAnalyticsListener analyticsListener;

    public void setDebugMode(boolean flag) {
        debugMode = flag;
    }

    public interface RectActivityListener {
        public void onPaused(Activity context);

        public void onResumed(Activity context);
    }

    public void setAnalyticsListener(AdsAnalyticsListener analyticsListener) {
        this.analyticsListener = analyticsListener;
    }


    /**
     * May return null. RectAds also returns null when it has no delegate.
     */
    @Nullable
    public abstract List<View> getAdViews(int counts);

    @Nullable
    public abstract View getNextView();

    public abstract void preload();

    /**
     * Places ads in root for the given list position and count. root must not be null.
     */
    public abstract void showIn(int position, int needShowCount, @NonNull ViewGroup root);

    /**
     * RectAds passes RecyclerView view holders here when they are recycled, so a subclass can
     * release the ad views they hold.
     */
    public abstract void handleRecycle(RecyclerView.ViewHolder holder);

    public abstract void destroy();


    public abstract void interruptRequests();

    public abstract void recoveryRequests();

    public boolean isLoaded() {
        return loaded;
    }

    public abstract void remove();

    public void setAdsListener(AdsListener adsListener) {
        this.listener = adsListener;
    }

    /**
     * Events from activities not registered for rect ads are ignored.
     */
    public void handleResume(Activity context) {
        if (!AppUtils.isContextRegisteredForRect(context)) {
            return;
        }
        TLog.d(BaseRect.class.getSimpleName(), this + " ==>onActivityResumed->" + context);
        if (activityCallback != null) {
            activityCallback.onResumed(context);
        }
    }


    public void handlePause(Activity context) {
        if (!AppUtils.isContextRegisteredForRect(context)) {
            return;
        }
        TLog.d(BaseRect.class.getSimpleName(), this + " ==>onActivityPaused->" + context);
        if (activityCallback != null) {
            activityCallback.onPaused(context);
        }
    }

    public void setActivityCallback(RectActivityListener callback) {
        this.activityCallback = callback;
    }


    /**
     * Unlike pause and resume, this has no registration check. It logs for every activity.
     */
    public void handleCreate(@NonNull Activity context, @Nullable Bundle savedInstanceState) {
        TLog.d(BaseRect.class.getSimpleName(), this + " ==>onActivityCreated->" + context);
    }

    /**
     * The save-state, destroy, start and stop hooks do nothing by default.
     */
    public void onSaveState(Activity context, @NonNull Bundle outState) {

    }


    public void handleDestroy(Activity context) {

    }

    public void handleStart(Activity context) {

    }

    public void handleStop(Activity context) {

    }

}
