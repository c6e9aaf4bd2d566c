/*
 * Covers ShareHelper sending saved bytes to an installed client or offering the store page of a
 * missing one. It also covers AppUtils.openAppStore choosing a store by the PlatformCode
 * meta-data, and the smaller AppUtils helpers for JSON, cache paths, meta-data, network, assets
 * and tablet size. install() registers an activity with an intent filter in Robolectric's package
 * manager shadow so intents resolve to it; installPackage() only adds a PackageInfo. next() pops
 * the next activity the application started.
 */
package com.common.android.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.common.android.SdkTestSupport;
import com.common.android.system.ShareHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

public class ShareAndStoreTest extends SdkTestSupport {

    /**
     * Adds the component <pkg>.Main with one filter. The scheme is optional, so the same helper
     * can add a handler for market: links. The checked exception from the shadow is rethrown
     * unchecked.
     */
    private void install(String pkg, String action, String category, String scheme) {
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        if (scheme != null) filter.addDataScheme(scheme);
        try {
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void installPackage(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void shareSendsTheSavedFileToTheClientOrOffersItsInstall() throws Exception {
        // The singleton is cleared first, so an instance from an earlier test cannot bring its
        // activity into this one.
        ReflectionHelpers.setStaticField(ShareHelper.class, "sInstance", null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        install("com.instagram.android", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null);
        ShareHelper.getInstance(activity).shareImage(1, new byte[]{1, 2, 3}, "caption", "title");
        Intent sent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.instagram.android", sent.getPackage());
        assertEquals("image/*", sent.getType());
        File file = new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(file.toPath()));
        assertTrue(file.getPath().contains("/share/"));

        // Type 3 has no installed client, so a dialog appears, and its positive button opens the
        // market details URI for that package.
        ShareHelper.getInstance(activity).shareVideo(3, new byte[]{4}, "caption", "title");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("market://details?id=com.pinterest"), shadowOf(activity).getNextStartedActivity().getData());

        // Type 9 also shows a dialog, and it must be a new one rather than the earlier dialog.
        ShareHelper.getInstance(activity).shareImage(9, new byte[]{4}, "caption", "title");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() != dialog);

        // After the first activity finishes, getInstance with a new activity must share through
        // that new one.
        activity.finish();
        Activity recreated = Robolectric.buildActivity(Activity.class).setup().get();
        ShareHelper.getInstance(recreated).shareImage(1, new byte[]{5}, "caption", "title");
        assertEquals("com.instagram.android", shadowOf(recreated).getNextStartedActivityForResult().intent.getPackage());
    }

    @Test
    public void googlePlayOpensTheStoreActivityOrToastsItsAbsence() {
        // Without a market handler, a toast reports the missing store. Once a handler is
        // installed, the intent resolves to its package and CustomActivityManager's ignore-resume
        // flag is set.
        AppUtils.openAppStore(app, "market://details?id=x");
        assertEquals("Google Play store is not installed!!!", ShadowToast.getTextOfLatestToast());
        install("com.android.vending", Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "market");
        AppUtils.openAppStore(app, "market://details?id=x");
        assertEquals("com.android.vending", next().getComponent().getPackageName());
        assertTrue(CustomActivityManager.getInstance().isIgnoreResume());
    }

    @Test
    public void amazonAndOtherStoresUseTheirLinkOrMarketPackage() {
        // With PlatformCode 33 the given link is used as the intent data unchanged.
        metaData().putInt("PlatformCode", 33);
        AppUtils.openAppStore(app, "amzn://apps/android?p=x");
        assertEquals(Uri.parse("amzn://apps/android?p=x"), next().getData());

        // With 41 a named market package is required. While it is missing, a toast shows once the
        // main looper idles; once it is installed, the intent is aimed at that package.
        metaData().putInt("PlatformCode", 41);
        AppUtils.openAppStore(app, "market://details?id=x");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("com.xiaomi.market is not installed!", ShadowToast.getTextOfLatestToast());
        installPackage("com.xiaomi.market");
        AppUtils.openAppStore(app, "market://details?id=x");
        assertEquals("com.xiaomi.market", next().getPackage());

        // With 45 either of two packages is accepted, and once the second is installed as well it
        // is the one chosen.
        metaData().putInt("PlatformCode", 45);
        installPackage("com.oppo.market");
        AppUtils.openAppStore(app, "market://details?id=x");
        assertEquals("com.oppo.market", next().getPackage());
        installPackage("com.heytap.market");
        AppUtils.openAppStore(app, "market://details?id=x");
        assertEquals("com.heytap.market", next().getPackage());
    }

    @Test
    public void jsonFilesAndDeviceHelpers() {
        CustomActivityManager.getInstance().setApplication(app);
        assertEquals("{\"a\":1}", AppUtils.toJson(java.util.Collections.singletonMap("a", 1)));
        assertNull(AppUtils.fromJson("{broken", com.common.android.beans.AdCloseBtnBean.class));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("{broken"));
        // A cache path is the files dir plus encodeByMD5 of the whole URL. A last segment with a
        // dot keeps its extension in lower case, so .PNG becomes .png. A segment without a dot
        // gets no extension, and an empty URL gives null.
        assertEquals(app.getFilesDir() + "/" + MD5Util.encodeByMD5("http://h/a/B.PNG") + ".png",
                AppUtils.getCachedFilePathByUrl(app, "http://h/a/B.PNG"));
        assertNull(AppUtils.getCachedFilePathByUrl(app, ""));
        assertEquals(app.getFilesDir() + "/" + MD5Util.encodeByMD5("http://h/image"), AppUtils.getCachedFilePathByUrl(app, "http://h/image"));
        assertEquals("PG", AppUtils.getMetaData(app, "DFF_MaxAdContentRating"));
        assertNull(AppUtils.getMetaData(app, "Missing"));
        assertTrue(AppUtils.isNetworkAvailable(app));
        setConnected(false);
        assertTrue(!AppUtils.isNetworkAvailable(app));
        assertTrue(AppUtils.loadLocalJsonFromAssets(app, "moregames.json").contains("games"));
        assertNull(AppUtils.loadLocalJsonFromAssets(app, "none.json"));
        assertTrue(!AppUtils.isTablet(app));
        // Setting metaData to null on the package's ApplicationInfo makes getStoreCode fall back
        // to 32 and getMetaData return null. The bundle is put back afterwards.
        android.content.pm.ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        android.os.Bundle manifestValues = info.metaData;
        info.metaData = null;
        assertEquals(32, AppUtils.getStoreCode(app));
        assertNull(AppUtils.getMetaData(app, "DFF_MaxAdContentRating"));
        info.metaData = manifestValues;
        CustomActivityManager.destroy();
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void aLargeScreenIsATablet() {
        // The xlarge qualifier makes isTablet true; the default config in
        // jsonFilesAndDeviceHelpers gives false.
        assertTrue(AppUtils.isTablet(app));
    }
}
