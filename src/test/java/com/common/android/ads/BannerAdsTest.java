/*
 * Robolectric tests drive the banner ad path end to end on a simulated clock. Each test starts the
 * example app with a remote id fragment through the inherited startAds, advances time with run or
 * polls with waitFor, and then checks the manager's unit list and the "BannerLog" lines. The
 * helpers read private state of BannerAdManager ("adUnits") and BannerAds ("mBanner"), so renaming
 * those fields breaks every test here. The tests cover staggered preloading, fallback ids, how the
 * container is attached and laid out, rotation timing, clicks, listener events, interrupt and
 * pause handling, and the COCOS2DX JNI bridge.
 */
package com.common.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.common.android.SdkTestSupport;
import com.common.android.ads.jni.BannerAdsJni;
import com.common.android.ads.platform.multiple.AdUnit;
import com.common.android.ads.platform.multiple.BannerAdManager;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.example.ExampleActivity;
import com.common.android.utils.AppUtils;
import com.common.android.utils.MkSDK;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

public class BannerAdsTest extends SdkTestSupport {
    /**
     * The fragment is appended to the remote config JSON. It repeats "ADMOB-b1" and holds a blank
     * entry, and the first test expects these to collapse to the three units b1, b2 and b3 in
     * order.
     */
    private static final String IDS = ", \"PHONE_BANNER_IDS\": \"ADMOB-b1,ADMOB-b2,ADMOB-b1, ,DFP-b3\"";

    private static List<AdUnit> units() {
        return ReflectionHelpers.getField(BannerAdManager.getInstance(), "adUnits");
    }

    private static View container() {
        return BannerAds.getInstance().mBanner.getView();
    }

    /**
     * The isEmpty check matters because the loop never returns on an empty list, so before preload
     * creates any units this helper would otherwise report true.
     */
    private static boolean allLoaded() {
        for (AdUnit unit : units()) if (!unit.isAdLoaded()) return false;
        return !units().isEmpty();
    }

    @Test
    public void preloadStaggersTheUnitsThroughTheQueues() throws Exception {
        startAds(IDS);
        List<String> ids = new ArrayList<>();
        for (AdUnit unit : units()) ids.add(unit.getId());
        assertEquals(List.of("b1", "b2", "b3"), ids);
        // Only the first request starts at once, and the second one waits about one simulated
        // second, which shows the units are staggered rather than requested together.
        assertTrue(log("BannerLog").contains("Ad_1 request: initiate"));
        assertFalse(log("BannerLog").contains("Ad_2 request: initiate"));
        run(1000);
        assertTrue(log("BannerLog").contains("Ad_2 request: initiate"));
        assertTrue(waitFor(BannerAdsTest::allLoaded, 6000));
        // The third unit is expected to go through a second queue, as the log line names it.
        assertTrue(log("BannerLog").contains("Ad_3 is removed from queue_2"));
    }

    @Test
    public void withoutRemoteIdsTheManifestIdsAreUsed() throws Exception {
        // With an empty fragment, no remote ids are given, so the ids "banner-1" and "banner-2"
        // are expected instead.
        startAds("");
        assertEquals("banner-1", units().get(0).getId());
        assertEquals("banner-2", units().get(1).getId());
    }

    @Test
    public void showAttachesRotatesRemovesHidesAndMeasures() throws Exception {
        ActivityController<ExampleActivity> controller = startAds(IDS);
        assertTrue(waitFor(BannerAdsTest::allLoaded, 7000));
        assertTrue(AdsManager.getInstance().showAd(AdsManager.AD_BANNER));
        // The container is attached after a short delay, so the clock must run before its parent
        // can be checked.
        run(100);
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        assertEquals(content, container().getParent());
        // The container is expected as a direct child of the activity's content view, centered at
        // the bottom.
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, ((FrameLayout.LayoutParams) container().getLayoutParams()).gravity);
        assertEquals("b1", AdsManager.getInstance().getAdid(AdsManager.AD_BANNER));
        // Both size queries take the int 1. The width must equal the content view's width, and the
        // height only has to be positive.
        assertTrue(AdsManager.getInstance().getAdBannerHeight(1) > 0);
        assertEquals(content.getWidth(), AdsManager.getInstance().getAdBannerWidth(1));

        // 3.5 s is long enough for one rotation check at the remote interval, after which the
        // shown unit's request is logged as Expired.
        run(3500);
        assertTrue(log("BannerLog").contains("shown: MSG_BANNER_CHECK_TURN"));
        assertTrue(log("BannerLog").contains("Ad_1 request: Expired"));

        AdsManager.getInstance().setHidden(AdsManager.AD_BANNER, true);
        assertEquals(View.GONE, container().getVisibility());
        AdsManager.getInstance().setHidden(AdsManager.AD_BANNER, false);
        assertEquals(View.VISIBLE, container().getVisibility());
        // The new Y position reaches the layout as topMargin only after the clock runs.
        AdsManager.getInstance().setBannerPositionY(40);
        run(10);
        assertEquals(40, ((FrameLayout.LayoutParams) container().getLayoutParams()).topMargin);
        AdsManager.getInstance().removeAd(AdsManager.AD_BANNER);
        run(10);
        assertNull(container().getParent());
    }

    @Test
    public void theAppsRefreshIntervalDrivesTheRotation() throws Exception {
        // The refresh interval is set before the ads start, so the test can check that it takes
        // the place of the remote value.
        MkSDK.init(builder());
        AdsManager.getInstance().setRefreshInterval(AdsManager.AD_BANNER, 1000);
        startAds(IDS);
        assertTrue(waitFor(BannerAdsTest::allLoaded, 7000));
        AdsManager.getInstance().showAd(AdsManager.AD_BANNER);
        ShadowLog.clear();
        run(3500);
        // Splitting with limit -1 gives one more piece than the number of matches. More than 2
        // pieces means at least two checks in 3.5 s, which a 3 s interval could not produce, while
        // a 1 s interval gives about three.
        assertTrue("every second, not the remote 3 s", log("BannerLog").split("MSG_BANNER_CHECK_TURN", -1).length > 2);
        // Raising the interval to 60 s must also push back the turn that is already pending, so
        // nothing fires in the next 1.5 s.
        AdsManager.getInstance().setRefreshInterval(AdsManager.AD_BANNER, 60000);
        ShadowLog.clear();
        run(1500);
        assertFalse("the pending rotation waits for the new interval", log("BannerLog").contains("MSG_BANNER_CHECK_TURN"));
    }

    @Test
    public void aClickRequestsTheUnitAgainAndTheNextUnitShowsOnReturn() throws Exception {
        ActivityController<ExampleActivity> controller = startAds(IDS);
        assertTrue(waitFor(BannerAdsTest::allLoaded, 7000));
        AdsManager.getInstance().showAd(AdsManager.AD_BANNER);
        run(100);
        // The container's first child is the AdView of the unit being shown.
        AdView shown = (AdView) ((ViewGroup) container()).getChildAt(0);
        assertEquals("b1", shown.getAdUnitId());
        shown.performClick();
        // A click marks the clicked unit unloaded at once and logs a new request for it. On return
        // from pause, the next unit, b2, is the one shown.
        assertFalse(units().get(0).isAdLoaded());
        assertTrue(log("BannerLog").contains("Ad_1 request: clicked"));
        controller.pause().resume();
        assertEquals("b2", AdsManager.getInstance().getAdid(AdsManager.AD_BANNER));
    }

    @Test
    public void theListenerHearsEveryEventAndFailures() throws Exception {
        List<String> events = new ArrayList<>();
        MkSDK.init(builder().appPlatform(AppPlateform.UNITY3D).setUnityMessageListener((o, m, msg) -> events.add(m + msg)));
        // The list mixes a valid id, an ADMOB entry with an empty id, and a TT id. The test
        // expects one loaded event and two failures with different error codes.
        startAds(", \"PHONE_BANNER_IDS\": \"ADMOB-b1,ADMOB-,TT-b4\"");
        // The private readiness hook is called by reflection before the test waits for any
        // message.
        ReflectionHelpers.callInstanceMethod(MkSDK.getInstance(), "unityIsReady");
        assertTrue(waitFor(() -> events.contains("OnAdsLoaded{\"ad_type\":\"1\"}"), 7000));
        assertTrue(waitFor(() -> events.contains("OnAdsFailed{\"ad_type\":\"1\",\"error_msg\":\"UNSUPPORTED_AD_TYPE\"}"), 7000));
        assertTrue(waitFor(() -> events.contains("OnAdsFailed{\"ad_type\":\"1\",\"error_msg\":\"INVALID_REQUEST\"}"), 3000));
        AdsManager.getInstance().showAd(AdsManager.AD_BANNER);
        run(100);
        ((ViewGroup) container()).getChildAt(0).performClick();
        AdsManager.getInstance().removeAd(AdsManager.AD_BANNER);
        run(100);
        assertTrue(events.contains("OnAdsExpanded{\"ad_type\":\"1\"}"));
        assertTrue(events.contains("OnAdsClicked{\"ad_type\":\"1\"}"));
        assertTrue(events.contains("OnAdsCollapsed{\"ad_type\":\"1\"}"));
    }

    @Test
    public void interruptStopsTheUnitsAndPauseFollowsRegisteredActivitiesOnly() throws Exception {
        ActivityController<ExampleActivity> controller = startAds(IDS);
        assertTrue(waitFor(BannerAdsTest::allLoaded, 7000));
        // While ads are interrupted, showAd returns false and a unit refuses to leave queue 1.
        // After recoveryAds, the same call succeeds.
        AdsManager.getInstance().interruptAds();
        assertFalse(AdsManager.getInstance().showAd(AdsManager.AD_BANNER));
        assertFalse(units().get(0).tryRemoveFromQueue(1));
        AdsManager.getInstance().recoveryAds();
        assertTrue(units().get(0).tryRemoveFromQueue(1));

        // Pausing turns the units off only while the activity is registered for banners. After
        // unRegisterContextForBanner, a pause leaves them active.
        controller.pause();
        assertFalse(units().get(0).isActive());
        controller.resume();
        assertTrue(units().get(0).isActive());
        AppUtils.unRegisterContextForBanner(controller.get());
        controller.pause();
        assertTrue(units().get(0).isActive());
    }

    @Test
    public void cocos2dxReachesTheFacadeThroughTheJni() {
        MkSDK.init(builder().appPlatform(AppPlateform.COCOS2DX));
        // On COCOS2DX the facade's inited flag follows BannerAdsJni, so clearing it there clears
        // it on BannerAds too.
        AdsManager.getInstance().setup(AdsManager.AD_BANNER, false);
        assertTrue(BannerAds.getInstance().isInited());
        BannerAdsJni.getInstance().setInited(false);
        assertFalse(BannerAds.getInstance().isInited());
    }
}
