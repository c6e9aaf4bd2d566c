/*
 * A static switch for the ad analytics events that are sent through AnalyticsCenter. Until
 * enable() is called, every send method returns without sending, because the flag starts as false.
 * sendFirebaseEvent can also be muted by a debug setting, and reportShowFailure goes through it,
 * so both checks apply to show-failure reports.
 */
package com.common.android.ads.base;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.common.android.analyticscenter.AnalyticsCenter;
import com.common.android.utils.TLog;
import com.common.android.utils.Utils;

public class AdsEvents {

    private static boolean enabled;

    public static void enable(){
        enabled = true;
    }

    public static void disable(){
        enabled = false;
    }

    public static void sendAdsEvent(@Nullable String eventName, @NonNull String type) {
        if(!enabled){
            return;
        }
        AnalyticsCenter.getInstace().sendAdsEvents(eventName, type);
    }

    public static void sendAdsEventWithExtra(@Nullable String eventName, @Nullable String type, @NonNull Bundle data) {
        if(!enabled){
            return;
        }
        AnalyticsCenter.getInstace().sendAdsEventsWithExtra(eventName,type,data);
    }

    public static void sendFirebaseEvent(@Nullable String eventName, @NonNull Bundle data) {
        if(!enabled){
            return;
        }
        // When Utils reports that ad event toasts are disabled in debug mode, the event is only
        // logged and never sent.
        if (Utils.isDisableAdsEventToastInDebugMode()) {
            TLog.i("TAG", "AdsEventToast Disabled: eventName = " + eventName + ", data:" + data.toString());
            return;
        }
        AnalyticsCenter.getInstace()
                .sendEvent2Firebase(eventName,
                        data);
    }

    /**
     * The reason is added only when msg is non-empty. The event is always named "call_ads_show",
     * and it is sent only if enable() has been called.
     */
    public static void reportShowFailure(@Nullable String msg) {
        Bundle data = new Bundle();
        if (!TextUtils.isEmpty(msg)) {
            data.putString("show_failed_reason",msg);
        }
        AdsEvents.sendFirebaseEvent("call_ads_show",data);
    }
}
