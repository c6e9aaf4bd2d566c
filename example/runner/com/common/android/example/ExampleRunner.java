/*
 * Drives the example end to end in a Robolectric JVM. It fakes the device environment, serves
 * placeholder images over a local HTTP server, launches ExampleActivity, clicks its ad buttons in
 * order, answers each dialog and lists which rows of ExampleListActivity hold rect ads. Time moves
 * forward only through run, which advances the shadowed main looper and wall time together, so
 * both posted main-thread work and the SDK's own timer threads make progress.
 */
package com.common.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.common.android.ads.AdsManager;
import com.common.android.ads.platform.multiple.SingleRect;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;

import javax.imageio.ImageIO;

/**
 * Starts the example app under Robolectric as a device would (Application, activity, window focus,
 * the main looper and the SDK's timers running) and prints the SDK's log. Not part of the tests:
 * mvn -q test -Dtest=ExampleRunner
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class ExampleRunner {

    public static void main(String[] args) {
        // Lets the runner start from a plain main method; the exit code is 0 only when the single
        // test passed.
        System.exit(JUnitCore.runClasses(ExampleRunner.class).wasSuccessful() ? 0 : 1);
    }

    /** Runs the main looper and the SDK's timers for the given time. */
    private static void run(long millis) throws InterruptedException {
        // Runs in steps of 100 ms, rounding up, so run(500) makes 5 steps and run(150) makes 2.
        // Each step idles the looper for 100 ms of virtual time, then sleeps 100 ms of wall time
        // for the threads the looper does not control.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    private static void step(String what) {
        System.out.println("\n==== " + what + " ====");
    }

    @Test
    public void runExample() throws Exception {
        ShadowLog.stream = System.out;
        System.setProperty(FirebaseRemoteConfig.SERVER_FILE_PROPERTY, new File("example/remote-config.json").getAbsolutePath());
        // Registers a package under the Play services name with the shadow package manager, so
        // code that checks for it finds it installed.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
        // Every request path gets the same 64 by 64 black PNG, and each request is printed.
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        images.createContext("/", exchange -> {
            System.out.println("image server: GET " + exchange.getRequestURI());
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", png);
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        images.start();

        step("Application " + RuntimeEnvironment.getApplication().getClass().getName() + " created; start the example activity");
        // setup() carries the activity through create, start and resume, so onCreate has already
        // initialised the SDK by the next line.
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        System.out.println("activity created, MkSDK initialised: " + com.common.android.utils.MkSDK.checkSDKInited() + ", preProcess run");
        step("window focus: the network check");
        controller.windowFocusChanged(true);
        run(12000);

        // The content frame's first child is the button layout set by ExampleActivity, and its
        // child indices follow the order in which the buttons were added.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        step("show banner");
        buttons.getChildAt(0).performClick();
        run(7000);
        step("show interstitial, then close it");
        buttons.getChildAt(2).performClick();
        run(500);
        // closeDialog clicks only when a dialog is showing, but it still runs 500 ms either way.
        closeDialog(AlertDialog.BUTTON_POSITIVE);
        step("show house interstitial, then close it");
        buttons.getChildAt(3).performClick();
        run(500);
        closeDialog(AlertDialog.BUTTON_POSITIVE);
        step("show rewarded, then finish it");
        buttons.getChildAt(4).performClick();
        run(500);
        closeDialog(AlertDialog.BUTTON_POSITIVE);
        step("remove banner");
        buttons.getChildAt(1).performClick();
        run(500);
        System.out.println("banner shows unit: '" + AdsManager.getInstance().getAdid(AdsManager.AD_BANNER) + "'");
        step("rect ads in a list");
        buttons.getChildAt(5).performClick();
        // Under Robolectric the list button only records an intent, so the list activity is built
        // from that next started intent.
        ViewGroup list = (ViewGroup) Robolectric.buildActivity(ExampleListActivity.class,
                shadowOf(controller.get()).getNextStartedActivity()).setup().get().findViewById(android.R.id.content);
        list = (ViewGroup) list.getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup item = (ViewGroup) list.getChildAt(i);
            // A row with more than one child holds an ad view after its text, and that view is
            // read as a SingleRect.
            System.out.println(((TextView) item.getChildAt(0)).getText() + (item.getChildCount() > 1 ? " holds rect " + ((SingleRect) item.getChildAt(1)).getAdId() : ""));
        }
        images.stop(0);
        step("example done");
    }

    private static void closeDialog(int button) throws InterruptedException {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View view = dialog.getButton(button);
            view.performClick();
        }
        run(500);
    }
}
