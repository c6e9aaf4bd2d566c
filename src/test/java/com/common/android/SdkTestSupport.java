/*
 * Base for the SDK's Robolectric tests. Before each test it clears the log, resets the static
 * singletons of the listed classes, and sets the meta-data and global ad flags back. After each
 * test it destroys the SDK if it was inited. Subclasses shape a start with metaData,
 * serveRemoteConfig, setConnected and builder, start the example activity, advance time with run
 * or waitFor, and read the captured log with log. Meta-data and shared preferences last between
 * the steps of one test, so a test that needs a fresh second start clears them itself.
 */
package com.common.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.common.android.ads.base.AdsEvents;
import com.common.android.ads.base.BaseRewarded;
import com.common.android.example.ExampleActivity;
import com.common.android.utils.MkSDK;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.stream.Collectors;

/**
 * Starts the SDK as the example app does, on a clean process state for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestSupport {
    /** A remote config whose queue timers tick every second. */
    protected static final String FAST_ADS = "{\"BANNER_Q1_TIMER\":1,\"BANNER_Q2_TIMER\":1,\"INTERSTITIAL_Q1_TIMER\":1,"
            + "\"INTERSTITIAL_Q2_TIMER\":1,\"REQUEST_TIME_INTERVAL\":0,\"BANNER_REFRESH_TIMER\":3";

    /**
     * The Robolectric application, fetched again before every test.
     */
    protected Application app;

    @Before
    public void cleanProcess() {
        app = RuntimeEnvironment.getApplication();
        ShadowLog.clear();
        System.clearProperty(FirebaseRemoteConfig.SERVER_FILE_PROPERTY);
        // Each listed class keeps its singleton in a static field named instance; nulling it stops
        // one test's instance from reaching the next, since static fields outlive the per-test
        // application.
        for (String type : new String[]{"com.common.android.utils.MkSDK", "com.common.android.moregame.MoreGames",
                "com.common.android.moregame.MoreGamesJni", "com.common.android.system.SystemFunction",
                "com.common.android.utils.NetworkUtil", "com.common.android.ads.platform.multiple.SingleRectViewManager",
                "com.common.android.ads.platform.multiple.RewardedAdsProvider", "com.google.firebase.remoteconfig.FirebaseRemoteConfig",
                "com.common.android.analyticscenter.AnalyticsCenterJni"}) {
            ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(), type), "instance", null);
        }
        // Builder options such as appPlatform change this static field, so it is set back here
        // before every test.
        ReflectionHelpers.setStaticField(com.common.android.analyticscenter.utils.AppPlateform.class, "plateform", 1);
        // 32 is GOOGLEPLAY; tests that put another code or a GpIapKey rely on this reset.
        metaData().putInt("PlatformCode", 32);
        metaData().remove("GpIapKey");
        // Rewarded ads and ads events start off in every test, so a test sees events only when
        // config turns them on.
        BaseRewarded.globalEnabled = false;
        AdsEvents.disable();
    }

    @After
    public void destroySdk() {
        if (MkSDK.checkSDKInited()) MkSDK.destroy();
    }

    /** Runs the main looper and the SDK's timers for the given time. */
    protected static void run(long millis) {
        // Moves the looper clock on in 50 ms steps and sleeps as long, so timers on real threads
        // keep pace with posted messages: run(300) is six steps, and run(10) still takes one full
        // step. The final idle runs whatever is due at that moment.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs until the condition holds, at most the given time; tells whether it holds. */
    protected static boolean waitFor(java.util.function.BooleanSupplier condition, long millis) {
        // Checks before each 50 ms step, so a condition that already holds costs no time, and
        // checks once more after the limit.
        for (long t = 0; t < millis && !condition.getAsBoolean(); t += 50) {
            run(50);
        }
        return condition.getAsBoolean();
    }

    /** Starts the example with the given remote ads config (added to the fast queue timers). */
    protected ActivityController<ExampleActivity> startAds(String remoteConfig) throws Exception {
        // FAST_ADS leaves the remote_config object open, so remoteConfig must be empty or start
        // with a comma; startAds("") gives {"remote_config": {...,"BANNER_REFRESH_TIMER":3}}.
        serveRemoteConfig("{\"remote_config\": " + FAST_ADS + remoteConfig + "}}");
        ActivityController<ExampleActivity> controller = startExample();
        run(300);
        return controller;
    }

    /** A new PKCS12 key store (password "secret1") with one key pair "test" made by keytool. */
    protected static java.security.KeyStore keyStore(String... keytoolOptions) throws Exception {
        File file = File.createTempFile("keys", ".p12");
        // createTempFile only reserves a unique name; the empty file is removed so keytool creates
        // the key store there itself.
        file.delete();
        file.deleteOnExit();
        java.util.List<String> command = new java.util.ArrayList<>(java.util.List.of(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "test", "-keyalg", "RSA", "-keysize", "2048", "-storetype", "PKCS12",
                "-keystore", file.getPath(), "-storepass", "secret1"));
        command.addAll(java.util.List.of(keytoolOptions));
        // Extra options such as -dname come after the fixed ones; a nonzero keytool exit stops the
        // test here instead of at loading the file.
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) throw new IllegalStateException("keytool failed");
        java.security.KeyStore store = java.security.KeyStore.getInstance("PKCS12");
        try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
            store.load(in, "secret1".toCharArray());
        }
        return store;
    }

    /**
     * Registers the com.google.android.gms package, so Utils.checkPlayServices finds it; without
     * this the device has no Play services.
     */
    protected void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The manifest's meta-data, shared by the tests: cleanProcess sets back what they change. */
    protected Bundle metaData() {
        // Returns the live Bundle inside the installed package info, so puts and removes are seen
        // by the next meta-data read without reinstalling anything.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    protected void setConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connected) {
            // A connected Wi-Fi network passes the SDK's network check; null leaves no active
            // network, which StartUpTest uses to get the offline dialog.
            shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                    android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        } else {
            shadowOf(cm).setActiveNetworkInfo(null);
        }
    }

    /** Writes the Remote Config stand-in's JSON and points it there. */
    protected void serveRemoteConfig(String json) throws Exception {
        // Each call writes a new temp file, so a later call in the same test changes what the next
        // fetch reads.
        File file = File.createTempFile("remote-config", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        System.setProperty(FirebaseRemoteConfig.SERVER_FILE_PROPERTY, file.getAbsolutePath());
    }

    protected MkSDK.Builder builder() {
        // The application is passed both as the builder's context and as its application.
        return new MkSDK.Builder(app).setApplication(app);
    }

    /** Starts the example activity (which inits the SDK unless a test did) and gives it focus. */
    protected ActivityController<ExampleActivity> startExample() {
        // setup runs the activity through create, start, resume and visible; focus is given
        // separately because the SDK's network check waits for window focus.
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        controller.windowFocusChanged(true);
        return controller;
    }

    /** The messages logged under a tag, one a line. */
    protected static String log(String tag) {
        // Gives an empty string when nothing was logged under the tag, so contains checks fail
        // instead of throwing.
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.joining("\n"));
    }
}
