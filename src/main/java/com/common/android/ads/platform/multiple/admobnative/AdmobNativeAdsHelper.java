package com.common.android.ads.platform.multiple.admobnative;

import com.common.android.utils.TLog;

/**
 * Native ads; this build loads none, so destroy has nothing to release but says so.
 */
public class AdmobNativeAdsHelper {

    /**
     * Holds no state, so it can be called any number of times.
     */
    public static void destroy() {
        TLog.d("AdmobNativeAdsHelper", "destroy: no native ads loaded");
    }
}
