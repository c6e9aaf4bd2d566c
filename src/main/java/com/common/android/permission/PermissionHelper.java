/*
 * Turns permission grant results into a JSON message for the game and remembers which permissions
 * were reported. notifyPermissionsChange builds and sends the message and stores the permission
 * names. checkPermissionsGranted later reads the current state of those same names and sends the
 * message again. Until notifyPermissionsChange has run once, checkPermissionsGranted does nothing.
 */
package com.common.android.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.common.android.ads.AdsManager;
import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands permission results to the game, and sends them again when the user comes back from a
 * screen (such as the app's settings) where a result may have changed.
 */
public class PermissionHelper {
    private static final String TAG = "PermissionHelper";
    private static PermissionHelper instance;
    private Context context;
    private UnityMessageListener unityMessageListener;
    /**
     * Set only by notifyPermissionsChange and reused by checkPermissionsGranted.
     */
    private String[] lastPermissions;

    public static synchronized PermissionHelper getInstance() {
        if (instance == null) {
            instance = new PermissionHelper();
        }
        return instance;
    }

    public static void destroy() {
        // The next getInstance creates a fresh helper without the context, the listener or the
        // remembered permissions.
        instance = null;
    }

    /**
     * A null context means the top activity.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    private Context getContext() {
        if (context != null) return context;
        Activity activity = CustomActivityManager.getInstance().getTopActivity();
        // Falls back to the top activity, then to the application context. It returns null when
        // CustomActivityManager knows neither.
        return activity != null ? activity : CustomActivityManager.getInstance().getApplicationContext();
    }

    public void setUnityMessageListener(UnityMessageListener listener) {
        this.unityMessageListener = listener;
    }

    public void checkPermissionsGranted(int requestCode, int resultCode, Intent data) {
        Context current = getContext();
        // The activity-result arguments are not used; only the remembered permissions are checked
        // again.
        if (lastPermissions == null || current == null) return;
        int[] results = new int[lastPermissions.length];
        for (int i = 0; i < lastPermissions.length; i++) {
            // checkSelfPermission returns PERMISSION_GRANTED or PERMISSION_DENIED, the same codes
            // notifyPermissionsChange maps to 1 or 0.
            results[i] = current.checkSelfPermission(lastPermissions[i]);
        }
        notifyPermissionsChange(lastPermissions, results);
    }

    /**
     * Sends {"permission": granted (1 or 0), ...} to the game.
     */
    public void notifyPermissionsChange(String[] permissions, int[] grantResults) {
        if (permissions == null || grantResults == null) return;
        lastPermissions = permissions;
        JSONObject json = new JSONObject();
        try {
            // The loop stops at the shorter array, so extra names or results are dropped. A
            // repeated name keeps its last result.
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                json.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED ? 1 : 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TLog.d(TAG, "permissions changed: " + json);
        if (unityMessageListener != null) {
            unityMessageListener.sendMessage(AdsManager.getInstance().getGameObjName(), "OnPermissionsChanged", json.toString());
        }
    }
}
