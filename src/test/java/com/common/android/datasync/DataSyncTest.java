/*
 * Tests DataBackupHelper and the SDK's data-sync start-up against the Firebase database under
 * Android/ZZTest. They cover local storage of the content, upload of a UserProfile per user id,
 * taking the server copy when its timestamp differs, manual restore by id with a restore counter
 * and limit, recovery of a lost id from a backup folder, and the AESUtil round trip. device()
 * simulates a fresh install or a restart by re-initialising MkSDK and fetching the helper again,
 * so any step that must see persisted state calls it with clearData false.
 */
package com.common.android.datasync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Environment;

import com.common.android.InternalInterfaceManager;
import com.common.android.SdkTestSupport;
import com.common.android.utils.MkSDK;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DataSyncTest extends SdkTestSupport {
    /**
     * Filled by the listener that device() installs: "success" for a successful restore, otherwise
     * the error string from onRestoreFailed. The list outlives device() calls, so tests clear it
     * before each new expectation.
     */
    private final List<String> restores = new ArrayList<>();

    /**
     * The helper's values are checked in this file: tests read keys v and t here and clear it to
     * simulate lost app data.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("userSysTest", 0);
    }

    /** A new device, or a restart of this one: the helper is made again. */
    private DataBackupHelper device(boolean clearData) {
        // MkSDK is destroyed only if it was initialised, so the first device() call in a test does
        // not touch an uninitialised SDK.
        if (MkSDK.checkSDKInited()) MkSDK.destroy();
        // With clearData true both the preferences and the backup folder go, as on a new device;
        // false keeps both, as on a restart.
        if (clearData) {
            prefs().edit().clear().commit();
            deleteBackupFiles(new File(Environment.getExternalStorageDirectory(), ".DataBackupTest"));
        }
        MkSDK.init(builder().checkNetwork(false));
        DataBackupHelper helper = DataBackupHelper.getInstance();
        // The listener goes on each new helper, so restore results still reach the shared list
        // after a restart.
        helper.setRestoreListener(new RestoreListener() {
            public void onRestoreSuccess() { restores.add("success"); }

            public void onRestoreFailed(String error) { restores.add(error); }
        });
        return helper;
    }

    /**
     * listFiles gives null for a plain file or a missing path, so recursion stops there. For a
     * folder, the children are deleted first because File.delete cannot remove a non-empty
     * directory.
     */
    private static void deleteBackupFiles(File dir) {
        File[] files = dir.listFiles();
        if (files != null) for (File file : files) deleteBackupFiles(file);
        dir.delete();
    }

    /**
     * Every path is placed under Android/ZZTest/; for example, ref("User/abc") points at
     * Android/ZZTest/User/abc.
     */
    private static DatabaseReference ref(String path) {
        return FirebaseDatabase.getInstance().getReference("Android/ZZTest/" + path);
    }

    /**
     * A one-element array lets the anonymous listener write the value. It is read only after
     * run(10), and stays null if onDataChange never ran or onCancelled was called.
     */
    private static <T> T read(String path, Class<T> type) {
        Object[] value = {null};
        ref(path).addValueEventListener(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) { value[0] = snapshot.getValue(type); }

            public void onCancelled(DatabaseError error) { }
        });
        run(10);
        return type.cast(value[0]);
    }

    @Test
    public void aStartWithDataSyncSignsInSyncsAndTellsTheGame() {
        prefs().edit().clear().commit();
        List<String> synced = new ArrayList<>();
        // With needDataSync(true), preProcess on a real activity is expected to sign in and finish
        // the sync within run(100). The Unity listener records each message as "unity <method>
        // '<msg>'".
        MkSDK.init(builder().checkNetwork(false).needDataSync(true).appPlatform(4)
                .setUnityMessageListener((o, m, msg) -> synced.add("unity " + m + " '" + msg + "'")));
        MkSDK.getInstance().setAndroidDataSyncListener(data -> synced.add("app '" + data + "'"));
        MkSDK.getInstance().preProcess(org.robolectric.Robolectric.buildActivity(com.common.android.example.ExampleListActivity.class).setup().get());
        run(100);
        assertTrue(InternalInterfaceManager.getInstance().isUserDataSynced());
        // The Unity message is held back until unityIsReady is called by reflection. After that it
        // must arrive exactly once, while the app listener receives the empty payload.
        assertFalse("the engine is not ready yet", synced.contains("unity OnDataSynced ''"));
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(MkSDK.getInstance(), "unityIsReady");
        assertTrue(synced.contains("app ''"));
        assertEquals(1, java.util.Collections.frequency(synced, "unity OnDataSynced ''"));

        // Second run with the connection off: anonymous sign-in must fail and the app listener
        // must never fire.
        MkSDK.destroy();
        setConnected(false);
        List<String> syncedOffline = new ArrayList<>();
        MkSDK.init(builder().checkNetwork(false).needDataSync(true));
        MkSDK.getInstance().setAndroidDataSyncListener(syncedOffline::add);
        MkSDK.getInstance().preProcess(org.robolectric.Robolectric.buildActivity(com.common.android.example.ExampleListActivity.class).setup().get());
        run(100);
        assertTrue(log("SignInManager").contains("anonymous sign-in failed"));
        assertTrue(syncedOffline.isEmpty());
    }

    @Test
    public void updateContentKeepsTheDataEncryptedLocallyAndUploadsIt() {
        DataBackupHelper helper = device(true);
        helper.updateContent("{\"coins\":10}");
        // Key v must not hold the plain JSON, yet getContentValues returns it, so the helper
        // stores it transformed and reverses it on read. Key t must hold a positive timestamp.
        assertNotEquals("{\"coins\":10}", prefs().getString("v", null));
        assertTrue(prefs().getLong("t", -1) > 0);
        assertEquals("{\"coins\":10}", helper.getContentValues());
        // The uploaded node is keyed by the user id and carries the same text and the same
        // timestamp as t.
        UserProfile uploaded = read("User/" + helper.getUserID(), UserProfile.class);
        assertEquals("{\"coins\":10}", uploaded.getProfile());
        assertEquals(prefs().getLong("t", -1), (long) uploaded.getTimestamp());
    }

    @Test
    public void aLaterStartTakesTheServerCopyOnlyWhenItsTimeDiffers() {
        DataBackupHelper helper = device(true);
        helper.updateContent("first");
        String id = helper.getUserID();
        long time = helper.getTimestamp();
        // A server copy stamped time + 5 differs from the local stamp, so dataSync on the
        // restarted helper must take its text and its time.
        ref("User/" + id).setValue(new UserProfile("from another device", time + 5));
        helper = device(false);
        helper.dataSync();
        run(10);
        assertEquals("from another device", helper.getContentValues());
        assertEquals(time + 5, helper.getTimestamp());

        // The server text changes, but its stamp now equals the local one (time + 5 after the
        // first sync), so the local text must stay.
        ref("User/" + id).setValue(new UserProfile("same time", time + 5));
        helper = device(false);
        helper.dataSync();
        run(10);
        assertEquals("from another device", helper.getContentValues());
    }

    @Test
    public void manualRestoreChecksTheIdAndTheRestoreLimit() {
        DataBackupHelper first = device(true);
        first.updateContent("saved data");
        String id = first.getUserID();

        DataBackupHelper second = device(true);
        // An empty id and an unknown id both fail with errorCode 1, and the list shows that both
        // calls reported.
        second.dataManualRestore("");
        second.dataManualRestore("no-such-user");
        run(10);
        assertEquals(List.of("{\"errorCode\":\"1\"}", "{\"errorCode\":\"1\"}"), restores);

        restores.clear();
        // The real id succeeds, copies the text, and the counter on the server reads 1.
        second.dataManualRestore(id);
        run(10);
        assertEquals(List.of("success"), restores);
        assertEquals("saved data", second.getContentValues());
        assertEquals(1, read("ManualResotreInfo/" + id, ManualRestroeInfo.class).getRestorecount());

        // A counter at MAX_RESTORE_COUNT with a first restore time of now must be refused with
        // errorCode 5.
        ManualRestroeInfo info = new ManualRestroeInfo();
        info.setFirstrstoretime(System.currentTimeMillis());
        info.setRestorecount(ManualRestroeInfo.MAX_RESTORE_COUNT);
        ref("ManualResotreInfo/" + id).setValue(info);
        restores.clear();
        second.dataManualRestore(id);
        run(10);
        assertEquals(List.of("{\"errorCode\":\"5\"}"), restores);

        // Moving the first restore time back by ONE_WEEK plus 1000 lets the restore through again,
        // and the counter reads 1 afterwards.
        info.setFirstrstoretime(System.currentTimeMillis() - ManualRestroeInfo.ONE_WEEK - 1000);
        ref("ManualResotreInfo/" + id).setValue(info);
        ref("User/" + id).setValue(new UserProfile("newer data", System.currentTimeMillis()));
        second.dataManualRestore(id);
        run(10);
        assertEquals("newer data", second.getContentValues());
        assertEquals(1, read("ManualResotreInfo/" + id, ManualRestroeInfo.class).getRestorecount());
    }

    @Test
    public void theBackupFileRestoresAMissingUserIdAndData() {
        DataBackupHelper helper = device(true);
        helper.updateContent("backed up");
        String id = helper.getUserID();
        // Clearing the preferences drops the stored id but keeps the backup folder. The restarted
        // helper starts with another id until dataSync reads the backup. No run() follows
        // dataSync, so the recovery must finish inside the call.
        prefs().edit().clear().commit();
        helper = device(false);
        assertNotEquals(id, helper.getUserID());
        helper.dataSync();
        assertEquals(id, helper.getUserID());
        assertEquals("backed up", helper.getContentValues());
    }

    @Test
    public void aesDecryptGivesTheTextBackOnlyWithItsKey() {
        String key = "android.example";
        // The encrypted text must contain no "/". Decrypting with another key must give null.
        String secret = AESUtil.encrypt(key, "{\"coins\":10}");
        assertFalse(secret.contains("/"));
        assertEquals("{\"coins\":10}", AESUtil.decrypt(key, secret));
        assertNull(AESUtil.decrypt("another.key", secret));
    }
}
