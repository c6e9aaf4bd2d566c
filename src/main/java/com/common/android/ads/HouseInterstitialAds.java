/*
 * Holds its own singleton, separate from InterstitialAds.instance, so the house facade and the
 * regular one never share a manager. onDestroy here destroys only the house manager.
 */
package com.common.android.ads;

import com.common.android.ads.platform.multiple.HouseInterstitialManager;

/**
 * Facade over the shared HouseInterstitialManager: InterstitialAds over the house slots.
 */
public class HouseInterstitialAds extends InterstitialAds {
    protected static HouseInterstitialAds houseInstance = null;

    protected HouseInterstitialAds() {
        // Passes HouseInterstitialManager in, so every inherited method acts on the house slots.
        super(HouseInterstitialManager.getInstance());
    }

    public static HouseInterstitialAds getInstance() {
        if (houseInstance == null) {
            synchronized (HouseInterstitialAds.class) {
                if (houseInstance == null) {
                    houseInstance = new HouseInterstitialAds();
                }
            }
        }
        return houseInstance;
    }

    public static void onDestroy() {
        if (houseInstance != null) {
            houseInstance.mInterstitial.destroy();
            houseInstance = null;
        }
    }
}
