/*
 * Checks for a network connection each time the window gains focus while a network listener is
 * set. When there is no connection, it asks the user to open the wireless settings. checkNetwork
 * notifies the listener before and after each check. settingsDialog stays non-null while the
 * prompt is up, which stops focus changes from checking again. The result from the settings screen
 * clears it and checks once more.
 */
package com.common.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.provider.Settings;

import com.common.android.listener.AnalyticsListener;

/**
 * Checks the connection when the window gains focus while a listener waits. Without a connection
 * a dialog offers the network settings, and the check runs again when the user comes back.
 */
public class NetworkUtil {
    private static final String TAG = "NetworkUtil";
    public static final int REQUEST_NETWORK_SETTINGS = 0x4E54;
    private static NetworkUtil instance;

    private boolean allowedToCheckNetwork = true;
    private boolean allowedToShowLoadingView = false;
    private AnalyticsListener.NetworkListener networkListener;
    /**
     * Non-null from the moment the prompt is shown until the settings screen returns.
     */
    private AlertDialog settingsDialog;

    public static synchronized NetworkUtil getInstance() {
        if (instance == null) {
            instance = new NetworkUtil();
        }
        return instance;
    }

    public boolean isAllowedToCheckNetwork() {
        return allowedToCheckNetwork;
    }

    public void setAllowedToCheckNetwork(boolean allowed) {
        this.allowedToCheckNetwork = allowed;
    }

    public void setAllowedToShowLoadingView(boolean allowed) {
        this.allowedToShowLoadingView = allowed;
    }

    public void setNetworkListener(AnalyticsListener.NetworkListener listener) {
        this.networkListener = listener;
    }

    public void handleWindowFocusChanged(boolean hasFocus) {
        // The check is skipped while the prompt is up, since focus returning around the dialog
        // would otherwise stack a second one.
        if (hasFocus && settingsDialog == null) {
            checkNetwork();
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_NETWORK_SETTINGS) {
            // The dialog reference is cleared before checking, so a connection that is still
            // missing brings up a fresh prompt.
            settingsDialog = null;
            checkNetwork();
        }
    }

    private void checkNetwork() {
        AnalyticsListener.NetworkListener listener = networkListener;
        Activity activity = CustomActivityManager.getInstance().getTopActivity();
        // Without a listener or a top activity, no check runs and no dialog is shown.
        if (listener == null || activity == null) {
            return;
        }
        listener.onPreCheck(this);
        ProgressDialog loading = null;
        if (allowedToShowLoadingView) {
            loading = ProgressDialog.show(activity, null, "Checking network...");
        }
        // The check runs on the calling thread, between showing and dismissing the loading dialog.
        boolean connected = AppUtils.isNetworkAvailable(activity);
        if (loading != null) {
            loading.dismiss();
        }
        TLog.d(TAG, "network connected = " + connected);
        listener.onPostCheck(this, connected);
        if (!connected) {
            showSettingsDialog(activity);
        }
    }

    private void showSettingsDialog(final Activity activity) {
        // The dialog cannot be cancelled, so only Settings ends it. That button starts the
        // wireless settings for a result with REQUEST_NETWORK_SETTINGS, which handleActivityResult
        // matches once the activity passes its result on.
        settingsDialog = new AlertDialog.Builder(activity)
                .setMessage("No network connection. Open the network settings?")
                .setCancelable(false)
                .setPositiveButton("Settings", (dialog, which) ->
                        activity.startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), REQUEST_NETWORK_SETTINGS))
                .show();
    }
}
