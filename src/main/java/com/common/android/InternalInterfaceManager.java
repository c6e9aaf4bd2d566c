/*
 * Process-wide singleton that answers store and version questions from the application context,
 * holds the user data sync and network flags, wraps DataBackupHelper for syncing, and passes sync
 * and network events to the app listener and to Unity. Unity messages go out only when a
 * UnityMessageListener is set, and they are addressed to AdsManager's game object name. The
 * context comes from CustomActivityManager at call time, so the methods that need one return null
 * or false, or do nothing, until an application context exists.
 */
package com.common.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.common.android.ads.AdsManager;
import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.datasync.DataBackupHelper;
import com.common.android.datasync.DataBackupSyncListener;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.NetworkUtil;
import com.common.android.utils.PlatformCode;
import com.common.android.utils.TLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The SDK's internal services for the app and the game: store facts, privacy dialog, network
 * state, user data sync and the messages about them.
 */
public class InternalInterfaceManager {
    private static final String TAG = "InternalInterfaceManager";
    public static final String APP_ICON_FILE = "app_icon.png";
    /**
     * Created lazily by getInstance and cleared by destroy; the next getInstance then starts with
     * both flags false and no listeners.
     */
    private static InternalInterfaceManager instance;

    private boolean allowedUserDataSync = false;
    private boolean networkIsReady = false;
    private DataBackupSyncListener dataBackupSyncListener;
    private DataSyncListener dataSyncListener;
    private UnityMessageListener unityMessageListener;

    public interface NetworkCheckListener {
        void onNetworkChecked(boolean connected);
    }

    /**
     * The app's callback for the user data synced from the backup.
     */
    public interface DataSyncListener {
        void onDataSynced(String data);
    }

    public static synchronized InternalInterfaceManager getInstance() {
        if (instance == null) {
            instance = new InternalInterfaceManager();
        }
        return instance;
    }

    /**
     * Tears down DataBackupHelper's singleton along with this one.
     */
    public static void destroy() {
        DataBackupHelper.destroy();
        instance = null;
    }

    /**
     * Looked up on every call rather than stored, so the answer follows CustomActivityManager.
     */
    private Context getContext() {
        return CustomActivityManager.getInstance().getApplicationContext();
    }

    public boolean isCN() {
        Context context = getContext();
        // False when there is no context; otherwise decided by the store code that PlatformCode
        // reads from the context.
        return context != null && PlatformCode.isChinaStore(PlatformCode.getStoreCode(context));
    }

    public String getAppCurrentVersion() {
        Context context = getContext();
        // A missing context surfaces as the NullPointerException caught below, so both that case
        // and an unknown package give null.
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            return null;
        }
    }

    public String getAppStoreName() {
        Context context = getContext();
        return context == null ? null : PlatformCode.getAppStoreName(context);
    }

    public void setAllowedToCheckNetwork(boolean allowed) {
        NetworkUtil.getInstance().setAllowedToCheckNetwork(allowed);
    }

    public void setAllowedUserDataSync(boolean allowed) {
        this.allowedUserDataSync = allowed;
    }

    public boolean isAllowedUserDataSync() {
        return allowedUserDataSync;
    }

    public void setDataBackupSyncListener(DataBackupSyncListener listener) {
        this.dataBackupSyncListener = listener;
    }

    public void setDataSyncListener(DataSyncListener listener) {
        this.dataSyncListener = listener;
    }

    public void setUnityMessageListener(UnityMessageListener listener) {
        this.unityMessageListener = listener;
    }

    /**
     * The listener is set on the helper on every call, so a listener replaced since the last sync
     * takes effect before dataSync runs.
     */
    public void userDataSync() {
        DataBackupHelper helper = DataBackupHelper.getInstance();
        helper.setSyncListener(dataBackupSyncListener);
        helper.dataSync();
    }

    public String getUserData() {
        return DataBackupHelper.getInstance().getContentValues();
    }

    public boolean isUserDataSynced() {
        return DataBackupHelper.getInstance().isSynced();
    }

    /**
     * The app listener hears the data first, then Unity gets it as OnDataSynced; either side may
     * be absent.
     */
    public void notifyDataSync(String data) {
        TLog.d(TAG, "notifyDataSync: " + data);
        if (dataSyncListener != null) {
            dataSyncListener.onDataSynced(data);
        }
        sendUnityMessage("OnDataSynced", data);
    }

    public void setNetworkIsReady(boolean ready) {
        this.networkIsReady = ready;
    }

    public boolean isNetworkIsReady() {
        return networkIsReady;
    }

    public void notifyNetworkStatus(boolean connected) {
        TLog.d(TAG, "notifyNetworkStatus: " + connected);
        // Unity receives the state as the string 1 or 0.
        sendUnityMessage("OnNetworkStatus", connected ? "1" : "0");
    }

    private void sendUnityMessage(String method, String message) {
        if (unityMessageListener != null) {
            unityMessageListener.sendMessage(AdsManager.getInstance().getGameObjName(), method, message);
        }
    }

    /**
     * Shows the privacy dialog on the top activity; each button calls its listener.
     */
    public void showPrivacyDialog(final View.OnClickListener decline, final View.OnClickListener agree) {
        Activity activity = CustomActivityManager.getInstance().getTopActivity();
        if (activity == null) {
            TLog.e(TAG, "showPrivacyDialog: no activity");
            return;
        }
        // The dialog is not cancelable, so it closes only through a button, and each listener
        // receives that button's view from the dialog.
        new AlertDialog.Builder(activity)
                .setTitle("Privacy Policy")
                .setMessage("Please read and agree to the privacy policy to continue.")
                .setCancelable(false)
                .setNegativeButton("Decline", (dialog, which) -> decline.onClick(((AlertDialog) dialog).getButton(which)))
                .setPositiveButton("Agree", (dialog, which) -> agree.onClick(((AlertDialog) dialog).getButton(which)))
                .show();
    }

    /**
     * Saves the launcher icon as a PNG file in the app's files.
     */
    public void saveAppIcon() {
        Context context = getContext();
        if (context == null) return;
        Drawable icon = context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
        // Drawables without an intrinsic size report -1, and Bitmap.createBitmap rejects sizes
        // below 1, so each side is clamped to at least 1 pixel.
        int width = Math.max(icon.getIntrinsicWidth(), 1);
        int height = Math.max(icon.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, width, height);
        icon.draw(new Canvas(bitmap));
        // Overwrites any earlier icon file. PNG is lossless, so the quality of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), APP_ICON_FILE))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            TLog.e(TAG, "saveAppIcon failed: " + e.getMessage());
        }
    }

    /**
     * Only logs the codes; no result is acted on here.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        TLog.d(TAG, "handleActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode);
    }
}
