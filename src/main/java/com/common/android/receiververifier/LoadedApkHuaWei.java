/*
 * On Huawei devices, uses reflection on private framework fields to add the app's package name to
 * a receiver white list. The list may be a List or a String array: a List is changed in place,
 * while an array is replaced by a copy one element longer.
 */
package com.common.android.receiververifier;

import android.app.Application;
import android.os.Build;

import com.common.android.utils.TLog;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Huawei devices limit how many receivers an app may register unless the package stands in the
 * LoadedApk's receiver white list; this adds it. Other devices are left alone.
 */
public class LoadedApkHuaWei {

    @SuppressWarnings("unchecked")
    public static void hookHuaWeiVerifier(Application application) {
        // The manufacturer is compared ignoring case, so "HUAWEI" also matches. Devices from other
        // makers return before any reflection.
        if (!"huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
            return;
        }
        try {
            Object loadedApk = field(Application.class, "mLoadedApk").get(application);
            Object receiverResource = field(loadedApk.getClass(), "mReceiverResource").get(loadedApk);
            Field whiteList = field(receiverResource.getClass(), "mWhiteList");
            Object list = whiteList.get(receiverResource);
            if (list instanceof List) {
                ((List<String>) list).add(application.getPackageName());
            } else if (list instanceof String[]) {
                String[] old = (String[]) list;
                String[] added = java.util.Arrays.copyOf(old, old.length + 1);
                added[old.length] = application.getPackageName();
                whiteList.set(receiverResource, added);
            }
        } catch (Exception e) {
            // A missing field, a null along the chain or a denied access is logged and ignored, so
            // startup carries on.
            TLog.w("LoadedApkHuaWei", "hookHuaWeiVerifier failed: " + e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
