/*
 * A process-wide entry point for rect ads. It hands its calls to the BaseRect returned by
 * SingleRectViewManager.getInstance(), and most public methods do nothing when that delegate is
 * null. It registers itself for the application's activity lifecycle callbacks, which it gets from
 * MkSDK, so every activity event reaches the delegate. preload and recoveryRequests run only after
 * setInited(true). The static onDestroy undoes the registration, tears the delegate down and
 * clears the instance, so the next getInstance call builds a new one.
 */
package com.common.android.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.common.android.ads.base.BaseRect;
import com.common.android.ads.listener.AdsAnalyticsListener;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.multiple.SingleRectViewManager;
import com.common.android.utils.MkSDK;

import java.util.List;

public class RectAds implements Application.ActivityLifecycleCallbacks {
    @Deprecated
    public RectAds(Context context) {
        // An Activity is swapped for its application context so the long-lived singleton does not
        // keep the Activity alive. Any other context is stored as given.
        if (context instanceof Activity) {
            this.context = context.getApplicationContext();
        } else {
            this.context = context;
        }
        init();

        // Registration happens only if MkSDK already has an Application. Without it, the delegate
        // receives no activity lifecycle events.
        if (MkSDK.getInstance().getApplication()!=null){
            MkSDK.getInstance().getApplication().registerActivityLifecycleCallbacks(this);
        }
    }

    /**
     * 获取实例
     *
     * @param context
     */
    @Deprecated
    public static synchronized RectAds getInstance(Context context) {
        // Synchronized like the no-argument getInstance, so only one instance is built and
        // registered.
        if (instance == null) {
            // Only the first call builds the instance, so the context passed on later calls is
            // ignored.
            instance = new RectAds(context);
        }
        return instance;
    }

    @Deprecated
    public List<View> getAdViews(int needCounts) {
        // Returns null, not an empty list, when there is no delegate.
        if (mRect != null) {
            return mRect.getAdViews(needCounts);
        }
        return null;
    }

    @Deprecated
    public View getNextView() {
        if (mRect != null) {
            return mRect.getNextView();
        }
        return null;
    }


    public RectAds() {
        init();
        if (MkSDK.getInstance().getApplication()!=null){
            MkSDK.getInstance().getApplication().registerActivityLifecycleCallbacks(this);
        }
    }

    /**
     * Double-checked locking. The instance field is volatile, so another thread cannot see a
     * half-built object through the unsynchronized first check.
     */
    public static RectAds getInstance() {
        if (instance == null) {
            synchronized (RectAds.class) {
                if (instance == null) {
                    instance = new RectAds();
                }
            }
        }
        return instance;
    }

    /**
     * Unregisters the callbacks first so no lifecycle event reaches the delegate while it is torn
     * down. It then removes and destroys the delegate and clears the singleton. A later
     * getInstance runs init again and fetches the delegate afresh from SingleRectViewManager.
     */
    public static void onDestroy() {
        if (instance != null) {
            if (MkSDK.getInstance().getApplication()!=null){
                MkSDK.getInstance().getApplication().unregisterActivityLifecycleCallbacks(instance);
            }
            instance.remove();
            instance.context = null;
            if(instance.mRect != null){
                instance.mRect.destroy();
            }
            instance = null;
        }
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
     * Returns false when there is no delegate. Otherwise it reports the delegate's loaded flag.
     */
    public boolean isLoad() {
        boolean ret = false;
        if (mRect != null) {
            ret = mRect.isLoaded();
        }
        return ret;
    }


    public void setDebugMode(boolean isDebug) {
        if (mRect != null) {
            mRect.setDebugMode(isDebug);
        }
    }


    /**
     * The flag only gates preload and recoveryRequests. It is never set by this class itself.
     */
    public void setInited(boolean flag) {
        bInited = flag;
    }

    public void handleRecycle(RecyclerView.ViewHolder holder) {
        if (mRect != null) {
            mRect.handleRecycle(holder);
        }
    }

    /**
     * Protected so subclasses can supply a different BaseRect. Both constructors call it before
     * registering for lifecycle callbacks.
     */
    protected void init() {
        mRect = SingleRectViewManager.getInstance();
    }

    /**
     * Does nothing until setInited(true) has been called, even when a delegate exists.
     */
    public void preload() {
        if (mRect != null && isInited()) {
            mRect.preload();
        }
    }

    public void remove() {
        if (mRect != null) {
            mRect.remove();
        }
    }

    public void setAdsAnalyticsListener(AdsAnalyticsListener analyticsListener) {
        if (mRect != null) {
            mRect.setAnalyticsListener(analyticsListener);
        }
    }

    public void setAdsListener(AdsListener adsListener) {
        if (mRect != null) {
            mRect.setAdsListener(adsListener);
        }
    }

    public void showAdIn(int listPosition, int needShowCount, ViewGroup root) {
        if (mRect != null) {
            mRect.showIn(listPosition, needShowCount, root);
        }
    }


    protected BaseRect mRect;
    protected Context context;
    private boolean bInited = false;
    protected static volatile RectAds instance = null;


    /**
     * The lifecycle callbacks call mRect directly, so they depend on init having set it. Any
     * filtering by activity happens inside BaseRect.
     */
    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        mRect.handleCreate(activity, savedInstanceState);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        mRect.handleStart(activity);
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        mRect.handleResume(activity);
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        mRect.handlePause(activity);
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        mRect.handleStop(activity);
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

        mRect.onSaveState(activity, outState);
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        mRect.handleDestroy(activity);
    }

    /**
     * Interruption is passed on whether or not the instance is inited, whereas recoveryRequests
     * below needs the inited flag.
     */
    public void interruptRequests() {
        if (mRect != null) {
            mRect.interruptRequests();
        }
    }

    public void recoveryRequests() {
        if (mRect != null && isInited()) {
            mRect.recoveryRequests();
        }
    }
}
