/*
 * Robolectric tests cover the full-screen ad types, where each ad is shown as an AlertDialog that
 * the tests close through its buttons. The interstitial and house interstitial managers are
 * checked through their private "adSlots" list, and the rewarded facade through isPreloaded. The
 * recorder listener is shared with RectAdsTest and writes each event with the numeric ad type
 * value. The tests also cover analytics on a failed show, slot failover, Unity messages, interrupt
 * and lifecycle pausing, and the COCOS2DX JNI flags.
 */
package com.common.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.common.android.SdkTestSupport;
import com.common.android.ads.base.AdsEvents;
import com.common.android.ads.jni.InterstitialAdsJni;
import com.common.android.ads.jni.RewardedAdsJni;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.multiple.AdUnitSlot;
import com.common.android.ads.platform.multiple.HouseInterstitialManager;
import com.common.android.ads.platform.multiple.InterstitialManager;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.example.ExampleActivity;
import com.common.android.utils.MkSDK;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

public class InterstitialAdsTest extends SdkTestSupport {
    /**
     * The interstitial list repeats i1 and holds a blank entry, and the tests expect exactly two
     * slots, i1 and i2. The cross list gives the house manager its single DFP id.
     */
    private static final String IDS = ", \"PHONE_INTERSTITIAL_IDS\": \"ADMOB-i1,ADMOB-i1, ,DFP-i2\", \"PHONE_INTERSTITIAL_CROSS_IDS\": \"DFP-h1\"";

    /**
     * Reflection on "adSlots" works for both InterstitialManager and HouseInterstitialManager,
     * since both are passed in here.
     */
    private static List<AdUnitSlot> slots(Object manager) {
        return ReflectionHelpers.getField(manager, "adSlots");
    }

    /**
     * There is no empty check here, so a manager with no slots counts as loaded.
     */
    private static boolean loaded(Object manager) {
        for (AdUnitSlot slot : slots(manager)) if (!slot.isLoaded()) return false;
        return true;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** A listener that writes each event as "<event> <ad type value>". */
    static AdsListener recorder(List<String> events) {
        // Because getValue is used, other tests match numeric types such as 2, 8 and 16 in the
        // recorded strings.
        return new AdsListener() {
            public void onAdsLoaded(AdType type) { events.add("loaded " + type.getValue()); }

            public void onAdsFailed(AdType type, AdsErrorCode code) { events.add("failed " + type.getValue() + " " + code); }

            public void onAdsClicked(AdType type) { events.add("clicked " + type.getValue()); }

            public void onAdsExpanded(AdType type) { events.add("expanded " + type.getValue()); }

            public void onAdsCollapsed(AdType type) { events.add("collapsed " + type.getValue()); }

            // The item can be null. A skipped rewarded ad records "rewarded null 0 true".
            public void onRewarded(String item, int amount, boolean skipped) { events.add("rewarded " + item + " " + amount + " " + skipped); }
        };
    }

    @Test
    public void interstitialShowsTheFirstLoadedSlotOnceAndReloadsItAfterClose() throws Exception {
        startAds(IDS);
        // Events must be enabled first, or the show-failure event below would not reach the
        // Firebase log.
        AdsEvents.enable();
        InterstitialManager manager = InterstitialManager.getInstance();
        assertEquals(2, slots(manager).size());
        assertEquals("i2", slots(manager).get(1).getId());
        assertEquals(1, slots(manager).get(1).getIndex());
        // Showing before any slot has loaded returns false and reports the reason loaded_failed.
        assertFalse(AdsManager.getInstance().showAd(AdsManager.AD_INTERSTITIAL));
        assertTrue(log("FirebaseAnalytics").contains("call_ads_show {show_failed_reason=loaded_failed}"));
        assertTrue(waitFor(() -> loaded(manager), 6000));
        assertTrue(log("InterstitialLog").contains("Start Interstitial queue timer"));

        assertTrue(AdsManager.getInstance().showAd(AdsManager.AD_INTERSTITIAL));
        assertTrue(dialog().isShowing());
        assertEquals("i1", AdsManager.getInstance().getAdid(AdsManager.AD_INTERSTITIAL));
        // A second show while the dialog is open still returns true, but it is reported as
        // show_exist.
        assertTrue(AdsManager.getInstance().showAd(AdsManager.AD_INTERSTITIAL));
        assertTrue(log("FirebaseAnalytics").contains("show_failed_reason=show_exist"));
        // Closing the dialog logs ads_closed for the first slot, which then loads again within 3
        // s.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(10);
        assertFalse(dialog().isShowing());
        assertTrue(log("InterstitialLog").contains("Ad_1 request: ads_closed"));
        assertTrue(waitFor(() -> slots(manager).get(0).isLoaded(), 3000));
    }

    @Test
    public void aFailedSlotTriggersTheNextOne() throws Exception {
        // The first id is empty, so slot 1 fails and the manager is expected to request slot 2
        // next.
        startAds(", \"PHONE_INTERSTITIAL_IDS\": \"ADMOB-,ADMOB-i2\"");
        InterstitialManager manager = InterstitialManager.getInstance();
        assertTrue(waitFor(() -> log("InterstitialLog").contains("*Failed*,trigger to request Ad_2"), 6000));
    }

    @Test
    public void houseInterstitialUsesTheCrossIdsAndItsOwnQueue() throws Exception {
        List<String> events = new ArrayList<>();
        startAds(IDS);
        HouseInterstitialAds.getInstance().setAdsListener(recorder(events));
        HouseInterstitialManager manager = HouseInterstitialManager.getInstance();
        // The house manager is expected to hold one slot of type 1 with a pool size of 1, and it
        // starts its own queue timer.
        assertEquals(1, slots(manager).size());
        assertEquals(1, slots(manager).get(0).getType());
        assertEquals(1, (int) ReflectionHelpers.getField(slots(manager).get(0), "poolSize"));
        assertTrue(log("HouseLog").contains("Start House Interstitial queue timer"));
        assertTrue(waitFor(() -> loaded(manager), 6000));
        assertTrue(AdsManager.getInstance().showAd(AdsManager.AD_HOUSE_INTERSITIAL));
        assertEquals("h1", AdsManager.getInstance().getAdid(AdsManager.AD_HOUSE_INTERSITIAL));
        // A click on the dialog's message view counts as an ad click. The positive button then
        // closes the dialog, giving the exact order loaded, expanded, clicked, collapsed, all with
        // the value 8.
        dialog().findViewById(android.R.id.message).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(10);
        assertEquals(List.of("loaded 8", "expanded 8", "clicked 8", "collapsed 8"), events);
    }

    @Test
    public void rewardedTellsWhetherTheUserFinishedOrSkipped() throws Exception {
        List<String> events = new ArrayList<>();
        // The rewarded ad preloads even with an empty fragment.
        startAds("");
        RewardedAds.getInstance().setAdsListener(recorder(events));
        assertTrue(waitFor(() -> RewardedAds.getInstance().isPreloaded(), 2000));
        assertTrue(AdsManager.getInstance().showAd(AdsManager.AD_REWARDED));
        // Showing uses up the preload, and a new one follows after the dialog closes.
        assertFalse(RewardedAds.getInstance().isPreloaded());
        // The positive button counts as a finished view and grants "reward" 1 with skipped false.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(10);
        assertTrue(events.contains("rewarded reward 1 false"));
        assertTrue(waitFor(() -> RewardedAds.getInstance().isPreloaded(), 2000));
        AdsManager.getInstance().showAd(AdsManager.AD_REWARDED);
        // The negative button counts as a skip, with no item, zero amount and skipped true.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        run(10);
        assertTrue(events.contains("rewarded null 0 true"));
        // The reward is delivered between the expanded and collapsed events.
        assertEquals(List.of("expanded 16", "rewarded reward 1 false", "collapsed 16"), events.subList(0, 3));
    }

    @Test
    public void unityHearsTheEventsWithTheAdIdForExpanded() throws Exception {
        List<String> messages = new ArrayList<>();
        MkSDK.init(builder().appPlatform(AppPlateform.UNITY3D).setUnityMessageListener((o, m, msg) -> messages.add(o + " " + m + msg)));
        // The game object name is sent with each Unity message, so every expected string starts
        // with "AdsObject ".
        AdsManager.getInstance().setGameObjName("AdsObject");
        startAds(IDS);
        ReflectionHelpers.callInstanceMethod(MkSDK.getInstance(), "unityIsReady");
        assertTrue(waitFor(() -> loaded(InterstitialManager.getInstance()), 7000));
        AdsManager.getInstance().showAd(AdsManager.AD_INTERSTITIAL);
        dialog().findViewById(android.R.id.message).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(10);
        assertTrue(messages.contains("AdsObject OnAdsLoaded{\"ad_type\":\"4\"}"));
        // Only the expanded message carries the ad_id of the shown slot.
        assertTrue(messages.contains("AdsObject OnAdsExpanded{\"ad_type\":\"4\",\"ad_id\":\"i1\"}"));
        assertTrue(messages.contains("AdsObject OnAdsClicked{\"ad_type\":\"4\"}"));
        assertTrue(messages.contains("AdsObject OnAdsCollapsed{\"ad_type\":\"4\"}"));
    }

    @Test
    public void slotsStopWhileInterruptedOrInTheBackground() throws Exception {
        ActivityController<ExampleActivity> controller = startAds(IDS);
        AdUnitSlot slot = slots(InterstitialManager.getInstance()).get(0);
        AdUnitSlot house = slots(HouseInterstitialManager.getInstance()).get(0);
        AdsManager.getInstance().interruptAds();
        assertFalse(slot.tryRemoveFromQueue(1));
        AdsManager.getInstance().recoveryAds();
        assertTrue(slot.tryRemoveFromQueue(1));

        // Here a pause followed by a stop is what pauses both the interstitial slot and the house
        // slot, and going through restart, start and resume lifts that pause.
        controller.pause().stop();
        assertTrue(slot.isPaused() && house.isPaused());
        controller.restart().start().resume();
        assertFalse(slot.isPaused() || house.isPaused());
    }

    @Test
    public void cocos2dxReachesTheFacadesThroughTheJni() {
        MkSDK.init(builder().appPlatform(AppPlateform.COCOS2DX));
        // The type flags are combined with a bitwise OR, so one setup call serves both facades.
        AdsManager.getInstance().setup(AdsManager.AD_INTERSTITIAL | AdsManager.AD_REWARDED, true);
        assertTrue(InterstitialAds.getInstance().isInited());
        assertTrue(RewardedAds.getInstance().isInited());
        // Clearing the flags on the JNI singletons must show through the facades' isInited.
        InterstitialAdsJni.getInstance().setInited(false);
        RewardedAdsJni.getInstance().setInited(false);
        assertFalse(InterstitialAds.getInstance().isInited());
        assertFalse(RewardedAds.getInstance().isInited());
    }
}
