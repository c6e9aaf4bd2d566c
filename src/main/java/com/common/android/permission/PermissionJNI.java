package com.common.android.permission;

import com.common.android.utils.CustomActivityManager;

/**
 * Cocos2d-x side of PermissionHelper: permission requests run on the game's activity.
 */
public class PermissionJNI {

    public static void setup() {
        // Pins the activity on top at this moment. If none is on top this stores null, and
        // getContext() falls back.
        PermissionHelper.getInstance().setContext(CustomActivityManager.getInstance().getTopActivity());
    }
}
