package com.common.android.system;

import android.content.Context;

import com.common.android.utils.TLog;

/**
 * System functions for the game engine: the app context and its store code. initialize() is the
 * Cocos2d-x set-up; it calls no native method.
 */
public class SystemFunction {
    private static SystemFunction instance;
    private final Context context;
    private final int storeCode;

    private SystemFunction(Context context, int storeCode) {
        this.context = context.getApplicationContext();
        this.storeCode = storeCode;
    }

    /**
     * Only the first call's context and storeCode are kept.
     */
    public static synchronized SystemFunction getInstance(Context context, int storeCode) {
        if (instance == null) {
            instance = new SystemFunction(context, storeCode);
        }
        return instance;
    }

    public void initialize() {
        TLog.d("SystemFunction", "initialize: package = " + context.getPackageName() + ", store = " + storeCode);
    }
}
