/*
 * Holds two thread pools shared across the process and reads and writes string values in a private
 * SharedPreferences file of the application. The pools belong to one lazily created instance. The
 * value methods are static and reach the file through the application context that
 * CustomActivityManager knows, so until that context is known, reads return null and writes are
 * dropped.
 */
package com.common.android.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.common.android.utils.CustomActivityManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Shared thread pools and the SDK's local values, kept in the app's SharedPreferences.
 */
public class BaseInternalManager {
    private static final String PREF_NAME = "mk_sdk_local_values";
    private static BaseInternalManager instance;

    /**
     * A cached pool starts a new thread whenever no idle one is free, which suits short one-off
     * jobs.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();
    /**
     * Two core threads run delayed and repeating tasks, and further tasks wait behind them.
     */
    private final ScheduledExecutorService scheduledThreadPool = Executors.newScheduledThreadPool(2);

    public static synchronized BaseInternalManager getInstance() {
        if (instance == null) {
            instance = new BaseInternalManager();
        }
        return instance;
    }

    public ExecutorService getThreadPool() {
        return threadPool;
    }

    public ScheduledExecutorService getScheduledThreadPool() {
        return scheduledThreadPool;
    }

    private static SharedPreferences getPreferences() {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        // This is null only while CustomActivityManager has no application context, and both
        // callers treat null as nothing stored.
        return context == null ? null : context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Null when the value was never saved or no application context is known yet.
     */
    public static String getLocalValue(String key) {
        SharedPreferences preferences = getPreferences();
        return preferences == null ? null : preferences.getString(key, null);
    }

    public static void saveLocalValue(String key, String value) {
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            // apply writes to disk in the background, and a read made right after it already sees
            // the new value in memory.
            preferences.edit().putString(key, value).apply();
        }
    }
}
