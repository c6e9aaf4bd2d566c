/*
 * Process-wide banner facade: every call goes to the single BannerAdManager, and the instance
 * registers for the application's activity lifecycle events, so the banner hears each create,
 * start, resume, pause, stop, save and destroy. The inited flag gates only preload and
 * recoveryRequests; show, remove, the layout calls and interruptRequests reach the banner at any
 * time. Layout calls build fresh FrameLayout params that span the full width and keep the banner's
 * current height, then reattach the banner.
 */
package com.common.android.ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.common.android.ads.base.BaseBanner;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.multiple.BannerAdManager;
import com.common.android.base.application.BaseApplication;
import com.common.android.utils.MkSDK;

/**
 * Facade over the shared banner manager; like RectAds it forwards the activities' lifecycle to
 * the banner, which acts only for activities registered for banners.
 */
public class BannerAds implements Application.ActivityLifecycleCallbacks {
    protected static BannerAds instance = null;
    public BaseBanner mBanner;
    private boolean bInited = false;

    /**
     * The callbacks are registered only if MkSDK already holds the application; a facade created
     * before that never receives lifecycle events.
     */
    protected BannerAds() {
        mBanner = BannerAdManager.getInstance();
        if (MkSDK.getInstance().getApplication() != null) {
            MkSDK.getInstance().getApplication().registerActivityLifecycleCallbacks(this);
        }
    }

    public static BannerAds getInstance() {
        if (instance == null) {
            synchronized (BannerAds.class) {
                if (instance == null) {
                    instance = new BannerAds();
                }
            }
        }
        return instance;
    }

    /**
     * Unregisters, destroys the shared banner and drops the instance, so the next getInstance
     * builds and registers a new facade.
     */
    public static void onDestroy() {
        if (instance != null) {
            if (MkSDK.getInstance().getApplication() != null) {
                MkSDK.getInstance().getApplication().unregisterActivityLifecycleCallbacks(instance);
            }
            instance.mBanner.destroy();
            instance = null;
        }
    }

    public boolean isInited() {
        return bInited;
    }

    public void setInited(boolean flag) {
        bInited = flag;
    }

    /**
     * Banners behave the same in debug mode; the call is kept for AdsManager.setup's sake.
     */
    public void setDebugMode(boolean debug) {
    }

    public void setAdsListener(AdsListener listener) {
        mBanner.setAdsListener(listener);
    }

    /**
     * Builds the units and starts their requests, once setInited(true).
     */
    public void preload() {
        if (isInited()) {
            mBanner.preload();
        }
    }

    /**
     * Attaches the banner to the top activity and shows it.
     */
    public void show() {
        mBanner.load();
    }

    public void remove() {
        mBanner.remove();
    }

    /**
     * Height comes from the banner's current params, or wrap content when it has none yet, so
     * repositioning does not resize the banner.
     */
    private FrameLayout.LayoutParams params(int gravity) {
        FrameLayout.LayoutParams old = mBanner.getLayoutParams();
        return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                old != null ? old.height : FrameLayout.LayoutParams.WRAP_CONTENT, gravity);
    }

    /**
     * layout is a Gravity value, such as Gravity.TOP or Gravity.BOTTOM.
     */
    public void setLayout(int layout) {
        // Always centred horizontally, so setLayout(Gravity.BOTTOM) gives bottom centre.
        mBanner.attachTo(params(layout | Gravity.CENTER_HORIZONTAL));
    }

    public void setPosition(int x, int y) {
        // Margins are pixel offsets from the parent's top left, so setPosition(0, 100) puts the
        // banner 100 pixels down at the left edge.
        FrameLayout.LayoutParams params = params(Gravity.TOP | Gravity.LEFT);
        params.leftMargin = x;
        params.topMargin = y;
        mBanner.attachTo(params);
    }

    public void setPositionVertical(int y) {
        FrameLayout.LayoutParams params = params(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        params.topMargin = y;
        mBanner.attachTo(params);
    }

    public void setVisible(final boolean visible) {
        // Posted to the UI thread, so it may be called from engine threads. GONE also frees the
        // banner's layout space, and nothing happens while the banner has no view.
        BaseApplication.runOnUiThread(() -> {
            if (mBanner.getView() != null) {
                mBanner.getView().setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    public void setRefreshInterval(int interval) {
        mBanner.setRefreshInterval(interval);
    }

    public int getAdViewHeight() {
        return mBanner.getBannerHeight();
    }

    public int getAdViewWidth() {
        return mBanner.getBannerWidth();
    }

    public void interruptRequests() {
        mBanner.interruptRequests();
    }

    /**
     * Resuming is gated by init while interrupting is not, so here an uninitialised banner can be
     * interrupted but not resumed.
     */
    public void recoveryRequests() {
        if (isInited()) {
            mBanner.recoveryRequests();
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        mBanner.handleCreate(activity, savedInstanceState);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        mBanner.handleStart(activity);
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        mBanner.handleResume(activity);
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        mBanner.handlePause(activity);
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        mBanner.handleStop(activity);
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        mBanner.onSaveState(activity, outState);
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        mBanner.handleDestroy(activity);
    }
}
