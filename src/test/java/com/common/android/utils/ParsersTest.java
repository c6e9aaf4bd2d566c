/*
 * Checks how the ad and remote configuration beans parse: AdUnitParser splits prefixed unit ids,
 * AdConfig normalises its rating and child tag, and AdsRemoteConfig turns comma strings into
 * integer lists. CommonKeyBean chooses a close-button entry by screen size, and AliYunRemoteConfig
 * looks up indexed common keys. The beans are built through AppUtils.fromJson, so the field names
 * in these strings are the ones the beans bind.
 */
package com.common.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.common.android.SdkTestSupport;
import com.common.android.ads.AdsRemoteConfig;
import com.common.android.ads.platform.multiple.AdConfig;
import com.common.android.ads.platform.multiple.AdUnitParser;
import com.common.android.beans.AliYunRemoteConfig;
import com.common.android.beans.CommonKeyBean;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.List;

public class ParsersTest extends SdkTestSupport {

    @Test
    public void adUnitParserReadsEachPrefix() {
        // Known prefixes map to types: ADMOB- to 5, DFP- to 1 and DFP_CUSTOM_PROMO- to 14. An
        // unknown prefix such as TT- keeps its text but gets -1, and the text after "|" is the
        // extra id. An id without a prefix gives null for both, and a type such as 2 gives an
        // empty prefix.
        AdUnitParser admob = AdUnitParser.parse("ADMOB-ca-app/1");
        assertEquals(5, admob.getAdType());
        assertEquals("ADMOB-", AdUnitParser.getPrefixForType(admob.getAdType()));
        assertEquals(1, AdUnitParser.parse("DFP-x").getAdType());
        AdUnitParser promo = AdUnitParser.parse("DFP_CUSTOM_PROMO-a|b");
        assertEquals(14, promo.getAdType());
        assertEquals("b", promo.getExtraId());
        AdUnitParser other = AdUnitParser.parse("TT-abc|x");
        assertEquals(-1, other.getAdType());
        assertEquals("TT-", other.getPrefix());
        assertEquals("x", other.getExtraId());
        AdUnitParser none = AdUnitParser.parse("plain");
        assertNull(none.getPrefix());
        assertNull(none.getExtraId());
        assertEquals("", AdUnitParser.getPrefixForType(2));
    }

    @Test
    public void adConfigValidatesRatingAndTag() {
        // A lowercase "pg" is upper-cased and kept. "R" and an empty string fall back to "G", and
        // the child tag keeps -1 but turns 2 into TAG_TRUE.
        AdConfig config = AppUtils.fromJson("{\"Max_Ad_Content_Rating\":\"pg\",\"Tag_For_Child_Directed_Treatment\":-1}", AdConfig.class);
        assertEquals("PG", config.getMaxAdContentRating());
        assertEquals(-1, config.getTagForChildDirectedTreatment());
        config = AppUtils.fromJson("{\"Max_Ad_Content_Rating\":\"R\",\"Tag_For_Child_Directed_Treatment\":2}", AdConfig.class);
        assertEquals("G", config.getMaxAdContentRating());
        assertEquals(AdConfig.TAG_TRUE, config.getTagForChildDirectedTreatment());
        config.setMaxAdContentRating("");
        assertEquals("G", config.getMaxAdContentRating());
    }

    @Test
    public void adsRemoteConfigParsesItsIdListsAndKeepsDefaults() {
        // "3,,x,3,5" becomes [3, 5]: empty and non-numeric parts are dropped and the repeated 3 is
        // kept once. "2,1" shows that order is kept. A missing list is empty rather than null, and
        // a missing timer is -1.
        AdsRemoteConfig config = AppUtils.fromJson("{\"BANNER_IN_Q1\":\"3,,x,3,5\",\"INTERSTITIAL_IN_Q1\":\"2,1\","
                + "\"PAD_BANNER_IDS\":\"ADMOB-p\"}", AdsRemoteConfig.class);
        assertEquals(List.of(3, 5), config.getBannerInQ1Ids());
        assertEquals(List.of(2, 1), config.getInterstitialInQ1Ids());
        assertEquals(List.of(), config.getInterstitialCrossInQ1Ids());
        assertEquals("ADMOB-p", config.getPadBannerIds());
        assertEquals(-1, config.getBannerQ1Timer());
    }

    /**
     * The null first entry must not break the lookup. The phone and tablet entries differ in alpha
     * and size, so the chosen one can be told apart.
     */
    private static final String CLOSE_BUTTONS = "{\"ads_close_btn\": [null, {\"device_type\":\"phone\",\"btn_alpha\":0.5,\"btn_size\":30},"
            + " {\"device_type\":\"tablet\",\"btn_alpha\":0.8,\"btn_size\":48}]}";

    @Test
    public void commonKeyBeanPicksTheCloseButtonOfThePhone() {
        CommonKeyBean bean = AppUtils.fromJson(CLOSE_BUTTONS, CommonKeyBean.class);
        assertEquals(0.5f, bean.getAdCloseBtnAlpha(app), 0);
        assertEquals(30, bean.getAdCloseBtnSize(app));
        assertEquals("-1", bean.videoDelayTime);
        // videoDelayTime defaults to the string "-1", and without ads_close_btn the size is -1.
        assertEquals(-1, AppUtils.fromJson("{}", CommonKeyBean.class).getAdCloseBtnSize(app));
    }

    @Test
    @Config(qualifiers = "large")
    public void commonKeyBeanPicksTheCloseButtonOfTheTablet() {
        // Under the large qualifier, the tablet entry's size 48 is chosen instead of 30.
        assertEquals(48, AppUtils.fromJson(CLOSE_BUTTONS, CommonKeyBean.class).getAdCloseBtnSize(app));
    }

    @Test
    public void aliYunConfigReadsItsIndexedCommonKeys() {
        // Indexes 1 and 10 read common_key1 and common_key10. Index 2 has no field and gives "",
        // while 11 gives the value of plain common_key. remote_config is read into remoteConfig.
        // When absent, disableAdOnResume defaults to 1 and tagForChild to null.
        AliYunRemoteConfig config = AppUtils.fromJson("{\"common_key\":\"k0\",\"common_key1\":\"k1\",\"common_key10\":\"k10\","
                + "\"remote_config\":{\"PHONE_BANNER_IDS\":\"ADMOB-x\"},\"more_games\":{\"games\":[]}}", AliYunRemoteConfig.class);
        assertEquals("k1", config.getCommonKeyByIndex(1));
        assertEquals("k10", config.getCommonKeyByIndex(10));
        assertEquals("", config.getCommonKeyByIndex(2));
        assertEquals("k0", config.getCommonKeyByIndex(11));
        assertEquals("ADMOB-x", config.remoteConfig.getPhoneBannerIds());
        assertEquals(1, config.disableAdOnResume);
        assertNull(config.tagForChild);
    }
}
