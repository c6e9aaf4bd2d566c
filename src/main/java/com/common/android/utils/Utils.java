package com.common.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.common.android.base.BaseInternalManager;

public class Utils {

    /**
     * True when Google Play services are installed on the device.
     */
    public static boolean checkPlayServices(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            TLog.w("Utils", "Google Play services are not installed");
            return false;
        }
    }

    public static boolean isDebug(Context context) {
        return MkSDK.getDebugMode(context);
    }

    /**
     * In a debuggable build, the local value "DisableAdsEventToast" = "true" keeps ads events in
     * the log instead of sending them.
     */
    public static boolean isDisableAdsEventToastInDebugMode() {
        return AppUtils.isDebug() && "true".equals(BaseInternalManager.getLocalValue("DisableAdsEventToast"));
    }
}
