/*
 * Tests check which analytics calls reach the logged Firebase output and in what form.
 * AnalyticsCenter only forwards events within a session of the right type, and both MkSDK and the
 * example activity pass their analytics callbacks through to it. AdsEvents stays silent until it
 * is enabled, honors a local switch that turns events into log lines, and drops events listed in
 * the remote config. Tests that touch singletons destroy them so the next test starts fresh.
 */
package com.common.android.analyticscenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.common.android.SdkTestSupport;
import com.common.android.ads.base.AdsEvents;
import com.common.android.base.BaseInternalManager;
import com.common.android.datasync.DataBackupHelper;
import com.common.android.example.ExampleActivity;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MkSDK;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;

public class AnalyticsTest extends SdkTestSupport {

    @Test
    public void eventsReachFirebaseOnlyWithinASessionOfItsType() {
        AnalyticsCenter.destroy();
        // Events sent before any session, or within a session of type 1, are expected to produce
        // no Firebase output. Only the type 64 session lets them through.
        AnalyticsCenter.getInstace().sendEvent("Menu", "open");
        AnalyticsCenter.getInstace().startSession(app, 1);
        AnalyticsCenter.getInstace().sendEvent("Menu", "open");
        assertEquals("", log("FirebaseAnalytics"));
        AnalyticsCenter.getInstace().startSession(app, 64);
        AnalyticsCenter.getInstace().sendEvent("Menu", "open");
        AnalyticsCenter.getInstace().sendEvent("Level", "win", "level_3", 120);
        // The four-argument form adds label and value to the bundle, while the two-argument form
        // sends only the action.
        assertEquals("logEvent: Menu {action=open}\nlogEvent: Level {action=win, label=level_3, value=120}", log("FirebaseAnalytics"));
    }

    @Test
    public void sdkAndActivityTurnAnalyticsCallbacksIntoEvents() {
        MkSDK.init(builder());
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        HashMap<String, Object> map = new HashMap<>();
        map.put("Category", "Ads");
        map.put("Action", "Banner_Clicked");
        map.put("Label", "b1");
        MkSDK.getInstance().onAdsAnalytics(map);
        activity.onAdsAnalytics(map);
        MkSDK.getInstance().onAnalytics("Shop", "buy");
        activity.onAnalytics("Shop", "buy", "coins", 5);
        // A map without a "Value" key is logged with value -1, and the activity forwards the same
        // map as MkSDK does.
        assertEquals("logEvent: Ads {action=Banner_Clicked, label=b1, value=-1}\n"
                + "logEvent: Ads {action=Banner_Clicked, label=b1, value=-1}\n"
                + "logEvent: Shop {action=buy}\nlogEvent: Shop {action=buy, label=coins, value=5}", log("FirebaseAnalytics"));
    }

    @Test
    public void adsEventsAreSentOnlyOnceEnabledAndTheDebugSwitchOnlyLogs() {
        MkSDK.init(builder());
        AdsEvents.sendAdsEvent("ad_show", "Banner");
        AdsEvents.reportShowFailure("loaded_failed");
        // Before enable, neither a plain event nor a show failure is logged.
        assertEquals("", log("FirebaseAnalytics"));
        AdsEvents.enable();
        AdsEvents.sendAdsEvent("ad_show", "Banner");
        Bundle extra = new Bundle();
        extra.putString("ad_id", "b1");
        AdsEvents.sendAdsEventWithExtra("ad_click", "Banner", extra);
        AdsEvents.reportShowFailure("loaded_failed");
        // A null reason still sends call_ads_show, but with an empty bundle.
        AdsEvents.reportShowFailure(null);
        assertEquals("logEvent: ad_show {ad_type=Banner}\nlogEvent: ad_click {ad_id=b1, ad_type=Banner}\n"
                + "logEvent: call_ads_show {show_failed_reason=loaded_failed}\nlogEvent: call_ads_show {}", log("FirebaseAnalytics"));

        // With the local "DisableAdsEventToast" value set to "true", sendFirebaseEvent writes
        // under the "TAG" log tag and skips Firebase.
        BaseInternalManager.saveLocalValue("DisableAdsEventToast", "true");
        AdsEvents.sendFirebaseEvent("ad_loaded", new Bundle());
        assertFalse(log("FirebaseAnalytics").contains("ad_loaded"));
        assertTrue(log("TAG").contains("AdsEventToast Disabled: eventName = ad_loaded"));
    }

    @Test
    public void eventsThatTheRemoteConfigExcludesAreDropped() throws Exception {
        // The exclude list is comma separated with a space after the comma, and ad_request is
        // still dropped while ad_loaded goes through.
        serveRemoteConfig("{\"remote_config\": " + FAST_ADS + "}, \"enable_ads_event\": 1, \"exclude_events\": \"ad_request, x\"}");
        startExample();
        run(1500);
        assertTrue(log("FirebaseAnalytics").contains("logEvent: ad_loaded"));
        assertFalse(log("FirebaseAnalytics").contains("logEvent: ad_request"));
    }

    @Test
    public void cocos2dxStartsTheSameSession() {
        AnalyticsCenter.destroy();
        // Here init alone is enough for sendEvent to be logged, without an explicit startSession.
        MkSDK.init(builder().appPlatform(2));
        AnalyticsCenter.getInstace().sendEvent("Menu", "open");
        assertEquals("logEvent: Menu {action=open}", log("FirebaseAnalytics"));
    }

    @Test
    public void theBackupUserIdIsSetOnFirebaseAnalytics() {
        // Setting the application is enough for the backup user id to be set on Firebase.
        CustomActivityManager.getInstance().setApplication(app);
        String userId = DataBackupHelper.getInstance().getUserID();
        assertTrue(log("FirebaseAnalytics").contains("setUserId: " + userId));
        // Both singletons are destroyed so the user id and application do not leak into other
        // tests.
        DataBackupHelper.destroy();
        CustomActivityManager.destroy();
    }
}
