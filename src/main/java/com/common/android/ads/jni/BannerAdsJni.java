/*
 * Singleton bridge for the Cocos2d-x engine: each call fetches the BannerAds facade, creating it
 * on first use, and forwards the flag. BannerAds ignores the debug flag.
 */
package com.common.android.ads.jni;

import com.common.android.ads.BannerAds;

/**
 * Cocos2d-x side of BannerAds: the engine's calls reach the Java facade.
 */
public class BannerAdsJni {
    private static BannerAdsJni instance;

    public static synchronized BannerAdsJni getInstance() {
        if (instance == null) {
            instance = new BannerAdsJni();
        }
        return instance;
    }

    public void setDebugMode(boolean debug) {
        BannerAds.getInstance().setDebugMode(debug);
    }

    public void setInited(boolean inited) {
        BannerAds.getInstance().setInited(inited);
    }
}
