/*
 * Singleton bridge for the Cocos2d-x engine: each call fetches the InterstitialAds facade,
 * creating it on first use, and forwards the flag; the debug flag reaches the shared
 * InterstitialManager.
 */
package com.common.android.ads.jni;

import com.common.android.ads.InterstitialAds;

/**
 * Cocos2d-x side of InterstitialAds: the engine's calls reach the Java facade.
 */
public class InterstitialAdsJni {
    private static InterstitialAdsJni instance;

    public static synchronized InterstitialAdsJni getInstance() {
        if (instance == null) {
            instance = new InterstitialAdsJni();
        }
        return instance;
    }

    public void setDebugMode(boolean debug) {
        InterstitialAds.getInstance().setDebugMode(debug);
    }

    public void setInited(boolean inited) {
        InterstitialAds.getInstance().setInited(inited);
    }
}
