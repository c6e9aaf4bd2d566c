/*
 * Tests AdsManager's ad facades, its mediation start, the way it places ad units in queues, and
 * its queue timers. Queue contents are read by reflection from AdsManager's private lists. Remote
 * rules are set straight away with setRemoteConfig instead of through a fetch. The timer tests
 * start the example app with a served config and count hand-over lines under the BannerLog tag.
 * Some tests call AdsManager.destroy between or after steps to start the singleton anew.
 */
package com.common.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.common.android.SdkTestSupport;
import com.common.android.ads.platform.multiple.AdConfig;
import com.common.android.ads.platform.multiple.AdUnit;
import com.common.android.ads.platform.multiple.AdUnitSlot;
import com.common.android.ads.platform.multiple.HouseInterstitialManager;
import com.common.android.ads.platform.multiple.InterstitialManager;
import com.common.android.base.BaseInternalManager;
import com.common.android.example.ExampleActivity;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MkSDK;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdsManagerTest extends SdkTestSupport {

    private static List<Object> queue(String name) {
        // The generic return lets callers compare the list with lists of AdUnit or AdUnitSlot
        // alike.
        return ReflectionHelpers.getField(AdsManager.getInstance(), name);
    }

    private static void remote(String json) {
        // Parses the JSON with the SDK's own helper into AdsRemoteConfig and applies it to the
        // singleton without a fetch.
        AdsManager.getInstance().setRemoteConfig(AppUtils.fromJson(json, AdsRemoteConfig.class));
    }

    /** Queues units 1..count of one banner list and tells which went to queue 1. */
    private List<Integer> bannersInQueue1(int count) {
        List<AdUnit> units = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each unit is given its index and the one shared list, which holds all units once the
            // loop ends.
            units.add(new AdUnit.Builder(app).adType(5).adId("b" + i).index(i).adUnits(units).build());
        }
        List<Integer> inQueue1 = new ArrayList<>();
        for (AdUnit unit : units) {
            unit.requestAd("test");
            // Every requested unit must land in exactly one queue; the else branch checks that it
            // is queue 2.
            if (queue("cacheBannersQueue").contains(unit)) inQueue1.add(unit.getIndex());
            else assertTrue(queue("cacheBannersQueue2").contains(unit));
        }
        return inQueue1;
    }

    private AdUnitSlot slot(com.common.android.ads.platform.multiple.AdPlatform platform, int index, List<AdUnitSlot> slots) {
        // Builds a slot for the given manager and adds it to the shared list, the same way
        // bannersInQueue1 builds units.
        AdUnitSlot slot = new AdUnitSlot.AdUnitSlotBuilder(app).setPlatform(platform).setAdType(5).setAdId("s" + index)
                .setIndex(index).setAdSlots(slots).build();
        slots.add(slot);
        return slot;
    }

    @Test
    public void setupInitsExactlyTheFlaggedFacades() {
        MkSDK.init(builder());
        // The flags are OR-ed bits; only banner and rewarded get inited, so showing another type
        // returns false, and the uninited rewarded facade has an empty ad id.
        AdsManager.getInstance().setup(AdsManager.AD_BANNER | AdsManager.AD_REWARDED, false);
        assertTrue(BannerAds.getInstance().isInited());
        assertTrue(RewardedAds.getInstance().isInited());
        assertFalse(InterstitialAds.getInstance().isInited());
        assertFalse(HouseInterstitialAds.getInstance().isInited());
        assertFalse(RectAds.getInstance().isInited());
        assertFalse(AdsManager.getInstance().showAd(AdsManager.AD_INTERSTITIAL));
        assertFalse(AdsManager.getInstance().showAd(AdsManager.AD_NATIVEBANNER));
        assertEquals("", AdsManager.getInstance().getAdid(AdsManager.AD_REWARDED));
        AdsManager.getInstance().interruptAds();
        // After interruptAds even the inited banner cannot be shown.
        assertFalse(AdsManager.getInstance().showAd(AdsManager.AD_BANNER));
    }

    @Test
    public void mediationStartTakesTheManifestSettingsOnceAContextExists() {
        AdsManager.getInstance().initMediationAdsSDKs();
        // With no application set on CustomActivityManager, the call does nothing and the inited
        // flag stays false.
        assertFalse(ReflectionHelpers.getField(AdsManager.getInstance(), "bInitedMediationAdsSDK"));
        CustomActivityManager.getInstance().setApplication(app);
        AdsManager.getInstance().initMediationAdsSDKs();
        run(200);
        RequestConfiguration configuration = MobileAds.getRequestConfiguration();
        assertEquals("PG", configuration.getMaxAdContentRating());
        assertEquals(AdConfig.TAG_TRUE, configuration.getTagForChildDirectedTreatment());
        // The number of split parts minus one counts the occurrences; a second call must not start
        // the SDKs again, so the count stays 1.
        assertEquals(1, log("AdsManager").split("onInitializationComplete").length - 1);
        AdsManager.getInstance().initMediationAdsSDKs();
        run(200);
        assertEquals(1, log("AdsManager").split("onInitializationComplete").length - 1);
        CustomActivityManager.destroy();
    }

    @Test
    public void mediationStartPrefersTheCachedTagForChildJson() {
        CustomActivityManager.getInstance().setApplication(app);
        // The cached JSON comes before the manifest values: the rating ma is set as MA, and the
        // tag 0 is passed through.
        BaseInternalManager.saveLocalValue("tag_for_child", "{\"Max_Ad_Content_Rating\":\"ma\",\"Tag_For_Child_Directed_Treatment\":0}");
        AdsManager.getInstance().initMediationAdsSDKs();
        assertEquals("MA", MobileAds.getRequestConfiguration().getMaxAdContentRating());
        assertEquals(0, MobileAds.getRequestConfiguration().getTagForChildDirectedTreatment());
        CustomActivityManager.destroy();
        AdsManager.destroy();
    }

    @Test
    public void withoutARemoteRuleUnitsQueueByPosition() {
        MkSDK.init(builder());
        // With no remote rule, of four units indexes 0, 1 and 2 go to queue 1 and index 3 to queue
        // 2; with ids but no rule, both units of two go to queue 1.
        assertEquals(List.of(0, 1, 2), bannersInQueue1(4));
        AdsManager.destroy();
        remote("{\"PHONE_BANNER_IDS\": \"ADMOB-a,ADMOB-b\"}");
        assertEquals("remote ids but no rule", List.of(0, 1), bannersInQueue1(2));
    }

    @Test
    public void remoteRulesPutTheListedPositionsInQueue1() {
        MkSDK.init(builder());
        // BANNER_IN_Q1 "2" puts only index 1 in queue 1. INTERSTITIAL_IN_Q1 "1" keeps slot 0 in
        // queue 1 and sends slot 1 to queue 2. The CROSS rule "2" applies to the house manager,
        // where slot 1 goes to queue 1.
        remote("{\"PHONE_BANNER_IDS\": \"ADMOB-a\", \"BANNER_IN_Q1\": \"2\", \"PHONE_INTERSTITIAL_IDS\": \"ADMOB-i\","
                + " \"INTERSTITIAL_IN_Q1\": \"1\", \"PHONE_INTERSTITIAL_CROSS_IDS\": \"DFP-h\", \"INTERSTITIAL_CROSS_IN_Q1\": \"2\"}");
        assertEquals(List.of(1), bannersInQueue1(3));

        List<AdUnitSlot> slots = new ArrayList<>();
        slot(InterstitialManager.getInstance(), 0, slots).requestAd("test");
        slot(InterstitialManager.getInstance(), 1, slots).requestAd("test");
        assertEquals(slots.subList(0, 1), queue("cacheInterstitialsQueue"));
        assertEquals(slots.subList(1, 2), queue("cacheInterstitialsQueue2"));
        List<AdUnitSlot> house = new ArrayList<>();
        slot(HouseInterstitialManager.getInstance(), 0, house).requestAd("test");
        slot(HouseInterstitialManager.getInstance(), 1, house).requestAd("test");
        assertEquals(house.subList(1, 2), queue("cacheHouseInterstitialsQueue"));
        assertEquals(house.subList(0, 1), queue("cacheHouseInterstitialsQueue2"));
    }

    @Test
    public void theQueueTimersHandOnSpacedByTheRequestInterval() throws Exception {
        // Three banner ids and REQUEST_TIME_INTERVAL 2: the queue timers tick every second, but
        // hand-overs must be at least 1.9 s apart. The 12 s limit bounds the wait.
        startAds(", \"REQUEST_TIME_INTERVAL\": 2, \"PHONE_BANNER_IDS\": \"ADMOB-b1,ADMOB-b2,ADMOB-b3\"");
        List<Long> handOvers = new ArrayList<>();
        waitFor(() -> {
            // Adds one timestamp each time the count of hand-over lines rises; polling every 50
            // ms, a timestamp can trail its hand-over by up to one step.
            int count = log("BannerLog").split("is removed from queue").length - 1;
            if (count > handOvers.size()) handOvers.add(System.currentTimeMillis());
            return handOvers.size() == 3;
        }, 12000);
        assertEquals(3, handOvers.size());
        assertTrue(handOvers.get(1) - handOvers.get(0) >= 1900);
        assertTrue(handOvers.get(2) - handOvers.get(1) >= 1900);
        assertTrue(queue("cacheBannersQueue").isEmpty());
        assertTrue(queue("cacheBannersQueue2").isEmpty());
    }

    @Test
    public void nothingIsHandedOnInTheBackground() throws Exception {
        ActivityController<ExampleActivity> controller = startAds(", \"PHONE_BANNER_IDS\": \"ADMOB-b1\"");
        // With the app stopped, four seconds of timer ticks hand nothing on and log the background
        // check instead; after the resume, the first unit leaves queue 1 within 3 s.
        controller.pause().stop();
        run(4000);
        assertFalse(log("BannerLog").contains("is removed from queue"));
        assertTrue(log("BannerLog").contains("App in background?"));
        controller.restart().start().resume();
        assertTrue(waitFor(() -> log("BannerLog").contains("Ad_1 is removed from queue_1"), 3000));
    }

    @Test
    public void parseAppIdFromRemoteTakesTheEntryOfThePrefix() {
        remote("{\"APP_IDS\": \"admob:ca-app-1,unity:1234567\"}");
        // APP_IDS is a comma list of prefix:id entries: the entry with the prefix gives the text
        // after it, and a missing prefix gives null.
        assertEquals("1234567", AdsManager.getInstance().parseAppIDFromRemote("unity:"));
        assertNull(AdsManager.getInstance().parseAppIDFromRemote("mintegral:"));
        AdsManager.destroy();
    }

    @Test
    public void destroyReleasesEveryFacadeAndANewSetupStartsClean() throws Exception {
        startAds("");
        AdsManager old = AdsManager.getInstance();
        BannerAds banner = BannerAds.getInstance();
        InterstitialAds interstitial = InterstitialAds.getInstance();
        HouseInterstitialAds house = HouseInterstitialAds.getInstance();
        AdsManager.destroy();
        // destroy clears the old instance's handler and scheduled future, and every facade
        // singleton comes back uninited, with no remote config and empty queues.
        assertNull(ReflectionHelpers.getField(old, "mHandler"));
        assertNull(ReflectionHelpers.getField(old, "mScheduledFuture1"));
        assertNotSame(old, AdsManager.getInstance());
        assertNotSame(banner, BannerAds.getInstance());
        assertNotSame(interstitial, InterstitialAds.getInstance());
        assertNotSame(house, HouseInterstitialAds.getInstance());
        assertFalse(BannerAds.getInstance().isInited());
        assertNull(AdsManager.getInstance().getRemoteConfig());
        assertEquals(Collections.emptyList(), queue("cacheBannersQueue"));
    }
}
