/*
 * Checks how startup picks and keeps the SDK's remote configuration. Values that
 * FirebaseRemoteConfig fetches are applied and saved as local values. A later failed or late fetch
 * falls back to those saved values, and a disabled or empty remote value reads the cache. China
 * store codes download a JSON over HTTPS instead. Each test points the server file property at a
 * JSON with serveRemoteConfig, starts the example activity, advances time with run, and then reads
 * the ads remote config, the local values or the log. Restarts call MkSDK.destroy before
 * MkSDK.init, so the second start sees only what the first one saved.
 */
package com.common.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.common.android.ads.AdsManager;
import com.common.android.ads.base.AdsEvents;
import com.common.android.base.BaseInternalManager;
import com.common.android.utils.AppUtils;
import com.common.android.utils.MkSDK;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

public class RemoteConfigTest extends SdkTestSupport {
    /**
     * FAST_ADS is closed here with a banner id, so the first closing brace ends the nested
     * remote_config object, and test_lab and enable_ads_event sit beside it at the top level.
     */
    private static final String SERVED = "{\"remote_config\": " + FAST_ADS + ", \"PHONE_BANNER_IDS\": \"ADMOB-served\"},"
            + " \"test_lab\": \"served-lab\", \"enable_ads_event\": 1}";

    /**
     * Throws a NullPointerException while no ads remote config has been applied, so call it only
     * where a test expects one.
     */
    private String phoneBannerIds() {
        return AdsManager.getInstance().getRemoteConfig().getPhoneBannerIds();
    }

    @Test
    public void firebaseValuesAreAppliedCachedAndSurviveAFailedFetch() throws Exception {
        serveRemoteConfig(SERVED);
        startExample();
        run(300);
        assertEquals("ADMOB-served", phoneBannerIds());
        assertEquals("served-lab", BaseInternalManager.getLocalValue("test_lab"));

        MkSDK.destroy();
        // With the property cleared the next fetch fails, so the second start can only get
        // ADMOB-served from the local values the first start saved.
        System.clearProperty(com.google.firebase.remoteconfig.FirebaseRemoteConfig.SERVER_FILE_PROPERTY);
        MkSDK.init(builder());
        startExample();
        run(300);
        assertTrue(log("MkSDK").contains("remote failed, use local config"));
        assertEquals("ADMOB-served", phoneBannerIds());
    }

    @Test
    public void aFetchAfterTheTimeoutOnlyCachesForTheNextStart() throws Exception {
        serveRemoteConfig(SERVED);
        MkSDK.init(builder());
        // As the 15 s timer leaves it when the fetch has not completed by then.
        ReflectionHelpers.setField(MkSDK.getInstance(), "bFetchConfigTimeout", true);
        startExample();
        run(300);
        assertTrue(log("MkSDK").contains("Fetched successfully after time out"));
        // A fetch that ends after the timeout is not applied to the running session: the ads
        // config stays null, but the raw remote_config text is still saved.
        assertNull(AdsManager.getInstance().getRemoteConfig());
        assertTrue(BaseInternalManager.getLocalValue("remote_config").contains("ADMOB-served"));

        MkSDK.destroy();
        // Remote config is off for this start, so ADMOB-served can only come from the value the
        // late fetch cached.
        MkSDK.init(builder().enableRemoteConfig(false));
        startExample();
        run(100);
        assertEquals("ADMOB-served", phoneBannerIds());
    }

    @Test
    public void disabledRemoteConfigAppliesCachedAndBundledValues() throws Exception {
        serveRemoteConfig(SERVED);
        MkSDK.init(builder().enableRemoteConfig(false));
        // Saved after init but before the activity starts, so the value is in place when startup
        // reads it; the served ADMOB-served is ignored because remote config is off.
        BaseInternalManager.saveLocalValue("remote_config", FAST_ADS + ", \"PHONE_BANNER_IDS\": \"ADMOB-cached\"}");
        startExample();
        run(100);
        assertEquals("ADMOB-cached", phoneBannerIds());
        // With no LastMoreGameJson saved, more_games holds the text of the bundled moregames.json
        // asset, compared character for character.
        assertEquals(AppUtils.loadLocalJsonFromAssets(app, "moregames.json"), BaseInternalManager.getLocalValue("more_games"));
    }

    @Test
    public void anEmptyRemoteValueReadsTheCachedOne() throws Exception {
        // The served remote_config is an empty string, so the cached entry saved below is read
        // instead; exclude_events is not served, so its saved value must stay as it is.
        serveRemoteConfig("{\"remote_config\": \"\", \"test_lab\": \"x\"}");
        MkSDK.init(builder());
        BaseInternalManager.saveLocalValue("remote_config", FAST_ADS + ", \"PHONE_BANNER_IDS\": \"ADMOB-cached\"}");
        BaseInternalManager.saveLocalValue("exclude_events", "ad_request");
        startExample();
        run(300);
        assertEquals("ADMOB-cached", phoneBannerIds());
        assertEquals("ad_request", BaseInternalManager.getLocalValue("exclude_events"));
    }

    private boolean adsEventsSent() {
        // Clears the log first so only this probe can match; the event counts as sent when its
        // name shows up under the FirebaseAnalytics tag.
        ShadowLog.clear();
        AdsEvents.sendAdsEvent("probe", "Banner");
        return log("FirebaseAnalytics").contains("probe");
    }

    @Test
    public void enableAdsEventOneEnablesAnotherValueDisablesNoneUsesTheBuilder() throws Exception {
        // Three starts follow. A served "1" turns events on, although cleanProcess turned them
        // off. A served "0" turns them off in spite of enableAdsEvent(true). With no remote config
        // and nothing saved, the builder's flag decides.
        serveRemoteConfig("{\"enable_ads_event\": \"1\"}");
        startExample();
        run(300);
        assertTrue(adsEventsSent());

        MkSDK.destroy();
        serveRemoteConfig("{\"enable_ads_event\": \"0\"}");
        MkSDK.init(builder().enableAdsEvent(true));
        startExample();
        run(300);
        assertFalse(adsEventsSent());

        MkSDK.destroy();
        // Clearing the preferences file drops any values the earlier starts saved, so nothing but
        // the builder's flag is left.
        app.getSharedPreferences("mk_sdk_local_values", 0).edit().clear().commit();
        MkSDK.init(builder().enableRemoteConfig(false).enableAdsEvent(true));
        startExample();
        run(100);
        assertTrue(adsEventsSent());
    }

    @Test
    public void localMoreGamesReadTheLastSavedJsonThenTheStoreAsset() {
        MkSDK.init(builder().enableRemoteConfig(false));
        // A saved LastMoreGameJson comes before the bundled asset when more_games is filled.
        BaseInternalManager.saveLocalValue("LastMoreGameJson", "{\"games\": []}");
        startExample();
        run(100);
        assertEquals("{\"games\": []}", BaseInternalManager.getLocalValue("more_games"));

        MkSDK.destroy();
        app.getSharedPreferences("mk_sdk_local_values", 0).edit().clear().commit();
        // With no saved JSON and code 33 (AMAZON), the local more-games JSON fails to parse, as
        // the log shows, and more_games stays null.
        metaData().putInt("PlatformCode", 33);
        MkSDK.init(builder().enableRemoteConfig(false));
        // PrivacyAgreed = yes skips the consent dialog that store codes other than GOOGLEPLAY show
        // at startup.
        BaseInternalManager.saveLocalValue("PrivacyAgreed", "yes");
        startExample();
        run(100);
        assertTrue(log("MkSDK").contains("Parse local more games json failed"));
        assertNull(BaseInternalManager.getLocalValue("more_games"));
    }

    @Test
    public void chinaStoreDownloadErrorFallsBackToCachedConfigs() {
        // Code 40 is HUAWEI, a China store. Here nothing answers the download, so after the logged
        // error the cached remote_config is applied.
        metaData().putInt("PlatformCode", 40);
        MkSDK.init(builder());
        BaseInternalManager.saveLocalValue("PrivacyAgreed", "yes");
        BaseInternalManager.saveLocalValue("remote_config", FAST_ADS + ", \"PHONE_BANNER_IDS\": \"ADMOB-cached\"}");
        assertTrue(InternalInterfaceManager.getInstance().isCN());
        startExample();
        // 1500 ms leaves time for the download attempt to fail and for the fallback to run.
        run(1500);
        assertTrue(log("MkSDK").contains("remote-config-cdn.example/android/json/huawei/com.common.android.example/1.0.json"));
        assertTrue(log("MkSDK").contains("fetchRemoteConfigFromAliYun, "));
        assertNotNull(AdsManager.getInstance().getRemoteConfig());
        assertEquals("ADMOB-cached", phoneBannerIds());
    }

    @Test
    public void chinaStoreAppliesEachFieldOfTheDownloadedJson() throws Exception {
        // The certificate's name and SAN match the CDN host, so HTTPS host checks pass. One store
        // serves as both key store and trust store.
        java.security.KeyStore keys = keyStore("-dname", "CN=remote-config-cdn.example", "-ext", "SAN=dns:remote-config-cdn.example");
        javax.net.ssl.KeyManagerFactory keyManagers = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "secret1".toCharArray());
        javax.net.ssl.TrustManagerFactory trust = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        javax.net.ssl.SSLContext context = javax.net.ssl.SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        // The CDN's host name points at this machine through the JVM's hosts file (pom.xml).
        com.sun.net.httpserver.HttpsServer server = com.sun.net.httpserver.HttpsServer.create(new java.net.InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new com.sun.net.httpserver.HttpsConfigurator(context));
        // Besides the ads config, the JSON carries a string value, an object value and
        // enable_ads_event. Strings are saved as they are, objects as compact JSON text (note the
        // missing space in the check below), and "1" turns ads events on.
        byte[] json = ("{\"remote_config\": " + FAST_ADS + ", \"PHONE_BANNER_IDS\": \"ADMOB-china\"}, \"enable_ads_event\": \"1\","
                + " \"common_key3\": \"k3\", \"tag_for_child\": {\"Max_Ad_Content_Rating\": \"T\"}}").getBytes("UTF-8");
        server.createContext("/android/json/huawei/com.common.android.example/1.0.json", exchange -> {
            exchange.sendResponseHeaders(200, json.length);
            exchange.getResponseBody().write(json);
            exchange.close();
        });
        server.start();
        javax.net.ssl.SSLSocketFactory defaultFactory = javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory();
        // Connections made with the default factory now trust the test certificate. The finally
        // block puts the previous factory back and stops the server, even when an assertion fails.
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        try {
            metaData().putInt("PlatformCode", 40);
            MkSDK.init(builder());
            BaseInternalManager.saveLocalValue("PrivacyAgreed", "yes");
            startExample();
            // Polls until the config is applied, for at most 5 s, instead of running for a fixed
            // time.
            assertTrue(waitFor(() -> AdsManager.getInstance().getRemoteConfig() != null, 5000));
            assertEquals("ADMOB-china", phoneBannerIds());
            assertEquals("k3", BaseInternalManager.getLocalValue("common_key3"));
            assertTrue(BaseInternalManager.getLocalValue("tag_for_child").contains("\"Max_Ad_Content_Rating\":\"T\""));
            assertTrue(adsEventsSent());
        } finally {
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
            server.stop(0);
        }
    }
}
