/*
 * Covers startup as the example app drives it. The application tracks activities, MkSDK.init and
 * destroy run with and without Play services, and preProcess asks for consent or a network before
 * it fetches config. Listeners and manifest values are set up on init. Most tests start the
 * example activity and read the dialogs, local values or log lines that follow. Some call
 * MkSDK.init with builder options first, so the activity finds the SDK already inited. No Remote
 * Config file is served here, so the log line about the remote fetch failing marks that startup
 * reached the fetch.
 */
package com.common.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.common.android.ads.AdsManager;
import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.application.BaseApplication;
import com.common.android.example.ExampleActivity;
import com.common.android.example.ExampleListActivity;
import com.common.android.moregame.MoreGamesJni;
import com.common.android.permission.PermissionHelper;
import com.common.android.receiververifier.LoadedApkHuaWei;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MkSDK;
import com.common.android.utils.NetworkUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StartUpTest extends SdkTestSupport {

    @Test
    public void applicationTracksActivitiesAndRunsOnUiThread() throws Exception {
        ActivityController<ExampleActivity> controller = startExample();
        CustomActivityManager manager = CustomActivityManager.getInstance();
        assertTrue(app instanceof BaseApplication);
        assertEquals(controller.get(), manager.getTopActivity());
        assertFalse(manager.isAppBackground());
        // Stopping the only activity sends the app to the background, while its name is kept as
        // the last activity.
        controller.pause().stop();
        assertEquals(ExampleActivity.class.getName(), manager.getLastActivityName());
        assertTrue(manager.isAppBackground());

        List<Thread> ranOn = new ArrayList<>();
        // Posted from a worker thread; the task runs only when run idles the main looper, and on
        // the main thread.
        Thread worker = new Thread(() -> BaseApplication.runOnUiThread(() -> ranOn.add(Thread.currentThread())));
        worker.start();
        worker.join();
        run(10);
        assertEquals(android.os.Looper.getMainLooper().getThread(), ranOn.get(0));

        // The hook logs nothing while Build.MANUFACTURER is not HUAWEI; once the static field is
        // set, the same call logs.
        LoadedApkHuaWei.hookHuaWeiVerifier(app);
        assertEquals("", log("LoadedApkHuaWei"));
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "HUAWEI");
        LoadedApkHuaWei.hookHuaWeiVerifier(app);
        assertTrue(log("LoadedApkHuaWei").contains("hookHuaWeiVerifier"));
    }

    @Test
    public void initSetsUpTheSdkAndOnlyWithPlayServicesTheNativeEnvironment() throws Exception {
        // Before any init, getInstance throws a RuntimeException.
        assertThrows(RuntimeException.class, MkSDK::getInstance);
        MkSDK.init(builder().checkNetwork(false).needDataSync(true));
        assertNotNull(MkSDK.getInstance().getIAPHelper());
        assertTrue(log("AnalyticsCenter").contains("startSession: types = 64"));
        assertFalse(NetworkUtil.getInstance().isAllowedToCheckNetwork());
        assertTrue(InternalInterfaceManager.getInstance().isAllowedUserDataSync());
        assertFalse("no Play services: no icon", new File(app.getFilesDir(), InternalInterfaceManager.APP_ICON_FILE).exists());

        MkSDK.destroy();
        assertFalse(MkSDK.checkSDKInited());
        // After a destroy, getInstance no longer throws: it builds the SDK again, so
        // checkSDKInited turns true.
        assertNotNull(MkSDK.getInstance());
        assertTrue(MkSDK.checkSDKInited());

        MkSDK.destroy();
        // Once Play services are installed, init writes a non-empty icon file, creates the
        // MoreGames singleton and leaves the platform set to Android.
        installPlayServices();
        MkSDK.init(builder());
        assertTrue(new File(app.getFilesDir(), InternalInterfaceManager.APP_ICON_FILE).length() > 0);
        assertNotNull(ReflectionHelpers.getStaticField(com.common.android.moregame.MoreGames.class, "instance"));
        assertTrue(AppPlateform.isAndroid());
    }

    @Test
    public void preProcessForGooglePlayChecksTheNetworkAtOnce() {
        startExample();
        run(200);
        // With the default code 32 no dialog appears, and startup goes straight on to the fetch.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(log("MkSDK").contains("remote failed, use local config"));
    }

    @Test
    public void preProcessOffGooglePlayAsksForConsentOnce() {
        // Code 33 (AMAZON) shows the consent dialog first and holds the fetch until the dialog is
        // accepted.
        metaData().putInt("PlatformCode", 33);
        ActivityController<ExampleActivity> controller = startExample();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull("decline ends the process", dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertFalse(log("MkSDK").contains("use local config"));
        // Accepting saves PrivacyAgreed = yes; focus is given back after the dialog, and then the
        // fetch runs.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(10);
        controller.windowFocusChanged(true);
        run(200);
        assertEquals("yes", BaseInternalManager.getLocalValue("PrivacyAgreed"));
        assertTrue(log("MkSDK").contains("remote failed, use local config"));

        MkSDK.destroy();
        MkSDK.init(builder());
        // The reset drops the earlier dialog, so getLatestDialog can return null; with
        // PrivacyAgreed saved, preProcess on a new activity shows none.
        ShadowDialog.reset();
        MkSDK.getInstance().preProcess(Robolectric.buildActivity(ExampleActivity.class).setup().get());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void networkCheckWaitsForFocusAndRetriesAfterTheSettings() {
        // Offline, setting up the activity alone does not start the check, which waits for focus;
        // the dialog's positive button then opens the wireless settings for a result.
        setConnected(false);
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        run(100);
        assertFalse(log("MkSDK").contains("use local config"));
        controller.windowFocusChanged(true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(10);
        Intent settings = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_WIRELESS_SETTINGS, settings.getAction());
        run(100);
        // Nothing is fetched while the settings screen is open.
        assertFalse(log("MkSDK").contains("use local config"));

        setConnected(true);
        // Coming back from settings with a network repeats the check, which now passes and starts
        // both the fetch and sign-in.
        shadowOf(controller.get()).receiveResult(settings, 0, null);
        run(200);
        assertTrue(log("MkSDK").contains("remote failed, use local config"));
        assertTrue(log("SignInManager").contains("succeeded"));
    }

    @Test
    public void withoutNetworkCheckTheFetchStartsAtOnce() {
        // checkNetwork(false) skips the check and its wait for focus, so preProcess starts the
        // fetch although the activity never got focus.
        MkSDK.init(builder().checkNetwork(false));
        MkSDK.getInstance().preProcess(Robolectric.buildActivity(ExampleActivity.class).setup().get());
        run(200);
        assertTrue(log("MkSDK").contains("remote failed, use local config"));
    }

    @Test
    public void resumeFromAnotherInAppActivityIsTold() {
        ActivityController<ExampleActivity> main = startExample();
        CustomActivityManager manager = CustomActivityManager.getInstance();
        main.pause();
        // The list activity starts before main stops, so the app never counts as backgrounded.
        ActivityController<ExampleListActivity> list = Robolectric.buildActivity(ExampleListActivity.class).setup();
        main.stop();
        assertFalse(manager.isAppBackground());
        list.pause();
        main.restart().start().resume();
        // Resuming main after the list activity counts as a return from another in-app activity.
        // Pausing and resuming main alone does not, and after clearRecord the earlier history no
        // longer counts.
        assertTrue(manager.resumeFromInAppActivity(main.get()));
        main.pause();
        main.resume();
        assertFalse("back to itself", manager.resumeFromInAppActivity(main.get()));
        manager.clearRecord();
        assertFalse(manager.resumeFromInAppActivity(main.get()));
    }

    @Test
    public void manifestValuesAndAssets() {
        MkSDK.init(builder());
        // The test manifest turns debug mode on and sets code 32; GpIapKey is read when asked for,
        // so a key put after init is seen.
        assertTrue(MkSDK.getDebugMode(app));
        assertEquals(32, MkSDK.getPlatformCode(app));
        assertNull(MkSDK.getInstance().getGPBillingKey());
        metaData().putString("GpIapKey", "test-key");
        assertEquals("test-key", MkSDK.getInstance().getGPBillingKey());
        assertTrue(MkSDK.getInstance().loadLocalJsonFromAssets("iap-config.json").contains("inapp"));
        // A missing asset gives null rather than an exception.
        assertNull(MkSDK.getInstance().loadLocalJsonFromAssets("missing.json"));
    }

    @Test
    public void unityListenerReachesEveryPart() {
        List<String> messages = new ArrayList<>();
        // Records each message as the method name, a space, then the text.
        UnityMessageListener unity = (obj, method, msg) -> messages.add(method + " " + msg);
        MkSDK.init(builder().appPlatform(4).checkNetwork(false).setUnityMessageListener(unity));
        assertEquals(unity, AdsManager.getInstance().getUnityMsgLister());
        InternalInterfaceManager.getInstance().notifyNetworkStatus(true);
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // A granted result reaches the listener as 1 in a JSON map keyed by permission.
        activity.onRequestPermissionsResult(1, new String[]{"android.permission.CAMERA"}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(messages.contains("OnNetworkStatus 1"));
        assertTrue(messages.contains("OnPermissionsChanged {\"android.permission.CAMERA\":1}"));
        assertNull("no billing helper yet when the Builder set it", ReflectionHelpers.getField(MkSDK.getInstance().getIAPHelper(), "unityMessageListener"));
        MkSDK.getInstance().setUnityMessageListener(unity);
        // Only the later setUnityMessageListener call hands the listener to the IAP helper; the
        // Builder's listener reached AdsManager and the network and permission paths.
        assertEquals(unity, ReflectionHelpers.getField(MkSDK.getInstance().getIAPHelper(), "unityMessageListener"));
        assertEquals(unity, ReflectionHelpers.getField(PermissionHelper.getInstance(), "unityMessageListener"));
    }

    @Test
    public void cocos2dxInitRunsThroughTheJniClasses() {
        installPlayServices();
        // appPlatform(2) makes AppPlateform report Cocos2d-x. Init then logs from SystemFunction
        // and from the IAP helper's native setup, creates MoreGamesJni and starts the analytics
        // session.
        MkSDK.init(builder().appPlatform(2));
        assertTrue(AppPlateform.isCocos2dx());
        assertTrue(log("SystemFunction").contains("initialize"));
        assertTrue(log("SSCIAPHelper").contains("initNativeEnv"));
        assertNotNull(MoreGamesJni.getInstance());
        assertTrue(log("AnalyticsCenter").contains("startSession"));
    }
}
