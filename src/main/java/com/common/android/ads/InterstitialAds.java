/*
 * Process-wide interstitial facade: every call goes to the one manager given at construction,
 * which is the shared InterstitialManager unless a subclass passes another. The inited flag gates
 * only preload and recoveryRequests; show and interruptRequests reach the manager at any time.
 */
package com.common.android.ads;

import com.common.android.ads.base.BaseRewarded;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.multiple.InterstitialManager;

/**
 * Facade over the shared InterstitialManager, with the same init gate as RewardedAds.
 */
public class InterstitialAds {
    protected static InterstitialAds instance = null;
    public BaseRewarded mInterstitial;
    private boolean bInited = false;

    protected InterstitialAds() {
        this(InterstitialManager.getInstance());
    }

    /**
     * Lets HouseInterstitialAds reuse every method with its own manager.
     */
    protected InterstitialAds(BaseRewarded manager) {
        mInterstitial = manager;
    }

    public static InterstitialAds getInstance() {
        if (instance == null) {
            synchronized (InterstitialAds.class) {
                if (instance == null) {
                    instance = new InterstitialAds();
                }
            }
        }
        return instance;
    }

    /**
     * Destroys only this class's manager and clears its instance; the house facade keeps its own.
     */
    public static void onDestroy() {
        if (instance != null) {
            instance.mInterstitial.destroy();
            instance = null;
        }
    }

    public boolean isInited() {
        return bInited;
    }

    public void setInited(boolean flag) {
        bInited = flag;
    }

    public void setDebugMode(boolean debug) {
        mInterstitial.setDebugMode(debug);
    }

    public void setAdsListener(AdsListener listener) {
        mInterstitial.setAdsListener(listener);
    }

    /**
     * Builds the slots and staggers their first requests, once setInited(true).
     */
    public void preload() {
        if (isInited()) {
            mInterstitial.preload();
        }
    }

    /**
     * Returns the manager's answer unchanged, without checking the inited flag.
     */
    public boolean show() {
        return mInterstitial.show();
    }

    public void interruptRequests() {
        mInterstitial.interruptRequests();
    }

    public void recoveryRequests() {
        if (isInited()) {
            mInterstitial.recoveryRequests();
        }
    }
}
