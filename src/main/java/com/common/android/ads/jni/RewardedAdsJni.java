/*
 * Singleton bridge for the Cocos2d-x engine: each call fetches the RewardedAds facade, creating it
 * on first use, and forwards the flag unchanged.
 */
package com.common.android.ads.jni;

import com.common.android.ads.RewardedAds;

/**
 * Cocos2d-x side of RewardedAds: the engine's calls reach the Java facade.
 */
public class RewardedAdsJni {
    private static RewardedAdsJni instance;

    public static synchronized RewardedAdsJni getInstance() {
        if (instance == null) {
            instance = new RewardedAdsJni();
        }
        return instance;
    }

    public void setDebugMode(boolean debug) {
        RewardedAds.getInstance().setDebugMode(debug);
    }

    public void setInited(boolean inited) {
        RewardedAds.getInstance().setInited(inited);
    }
}
