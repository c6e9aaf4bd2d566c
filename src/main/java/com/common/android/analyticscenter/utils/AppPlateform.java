/*
 * Process-wide static holder for the engine kind, defaulting to ANDROID. The checks compare by
 * equality, so a value with several bits set, such as 3, matches none of them.
 */
package com.common.android.analyticscenter.utils;

/**
 * The engine the app runs on: ANDROID 1, COCOS2DX 2, UNITY3D 4.
 */
public class AppPlateform {
    public static final int ANDROID = 1;
    public static final int COCOS2DX = 2;
    public static final int UNITY3D = 4;

    /**
     * Static and held only in memory, so it falls back to ANDROID in each new process until
     * setPlateform runs.
     */
    private static int plateform = ANDROID;

    public static void setPlateform(int value) {
        plateform = value;
    }

    public static int getPlateform() {
        return plateform;
    }

    public static boolean isAndroid() {
        return plateform == ANDROID;
    }

    public static boolean isCocos2dx() {
        return plateform == COCOS2DX;
    }

    public static boolean isUnity3D() {
        return plateform == UNITY3D;
    }
}
