/*
 * Keeps a per-install user id and a content string in SharedPreferences, copies that preference
 * set into a serialized file on external storage, and syncs it with a Firebase Realtime Database
 * tree under "Android". The singleton's constructor picks the preference name, the database
 * subtree and the backup directory, using test variants when Utils.isDebug is true, and makes sure
 * a user id exists. updateContent writes locally, saves the file, then uploads a UserProfile;
 * dataSync goes the other way, refilling missing preferences from the file and then pulling the
 * server profile. Manual restore first consults a per-user restore-info record, and reports
 * failures to the RestoreListener as JSON error codes. bSynced and the listener fields are shared
 * state set from Firebase callbacks.
 */
package com.common.android.datasync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;
import com.common.android.utils.Utils;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DataBackupHelper {
    private static final String TAG = "DataBackupHelper";
    private static final String prefNameRelease = "userSys";
    private static final String prefNameTest = "userSysTest";

    /**
     * Preference keys: tKey holds the Long timestamp of the last write, vKey the encrypted content
     * string, and uKey the user id string.
     */
    private String tKey = "t";
    private String vKey = "v";
    private String uKey = "u";
    private String mSeparator = "&&";

    private Context context;

    /**
     * Error codes are strings; notifyUnityRestoreFailed wraps one as the "errorCode" value of a
     * JSON object before passing it to RestoreListener.onRestoreFailed.
     */
    public final static String ERR_USER_ID_NULL = "0";
    public final static String ERR_USER_ID_NOT_FOUND = "1";
    public final static String ERR_USER_DATA_NOT_FOUND = "2";
    public final static String ERR_USER_DATA_WRONG = "3";
    public final static String ERR_UNKONWN = "4";
    public final static String ERR_BEYOND_RESTORE_TIMES = "5";

    @Deprecated
    private DataBackupHelper(Context context) {
        this.context = context.getApplicationContext();
        // The package name is the key source: its second half is passed to AESUtil both for the
        // backup directory name and for content encryption. For "com.example.app" (15 chars) that
        // is substring(7), "ple.app".
        mKey = context.getApplicationInfo().packageName;
        mCurrentAccount = getCurrentAccount();
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference ref = mFirebaseDatabase.getReference("Android");

        // 开发环境配置性数据同步
        if (!Utils.isDebug(context)) {
            mGPAccountsRef = ref.child("Accounts");
            mUserRef = ref.child("User");
            mManualRestoreRef = ref.child("ManualResotreInfo");
            // The directory is derived from the package name, so it is the same on every run of
            // the same app and can be found again after preferences are cleared.
            mDir = Environment.getExternalStorageDirectory() + "/.DataBackup/"
                    + AESUtil.encrypt(mKey.substring(mKey.length() / 2), mKey);
            // The file name comes from a constant, so both branches use the same name and differ
            // only in the parent directory.
            mFileName = AESUtil.MD5("BAK");
            mFullPath = mDir + File.separator + mFileName;
        } else {
            // prefName starts as prefNameRelease from its field initializer, which runs before
            // this body; it must be switched here before getUserID so debug builds read and write
            // the test preferences.
            prefName = prefNameTest;
            ref = ref.child("ZZTest");
            mGPAccountsRef = ref.child("Accounts");
            mUserRef = ref.child("User");
            mManualRestoreRef = ref.child("ManualResotreInfo");
            mDir = Environment.getExternalStorageDirectory() + "/.DataBackupTest/"
                    + AESUtil.encrypt(mKey.substring(mKey.length() / 2), mKey);
            mFileName = AESUtil.MD5("BAK");
            mFullPath = mDir + File.separator + mFileName;
        }

        // 第一次启动，未登录过GP，随机UserID
        mUserID = getUserID();
        // checkNull treats null, "" and any casing of the literal "null" as having no id, so a
        // fresh UUID is generated and stored under uKey.
        if (checkNull(mUserID)) {
            // 首次启动，没得数据，所以时间戳就不存了
            mUserID = UUID.randomUUID().toString();

            //没有获取到account，则生成uuid，每次上传默认uuid，直到用户登录过gp才直接用该账户对应的uuid
            saveToSharePreferences(uKey, mUserID);
        }

        // apply updates the in-memory preferences at once, so getUserID already returns the id
        // just saved and Analytics receives it.
        updateUserID(getUserID());
    }

    /**
     * Same setup as the Context constructor, but it takes the application context from
     * CustomActivityManager, so that manager must already hold it when getInstance() is first
     * called.
     */
    private DataBackupHelper() {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        mKey = context.getApplicationInfo().packageName;
        mCurrentAccount = getCurrentAccount();
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference ref = mFirebaseDatabase.getReference("Android");

        // 开发环境配置性数据同步
        if (!Utils.isDebug(context)) {
            mGPAccountsRef = ref.child("Accounts");
            mUserRef = ref.child("User");
            mManualRestoreRef = ref.child("ManualResotreInfo");
            mDir = Environment.getExternalStorageDirectory() + "/.DataBackup/"
                    + AESUtil.encrypt(mKey.substring(mKey.length() / 2), mKey);
            mFileName = AESUtil.MD5("BAK");
            mFullPath = mDir + File.separator + mFileName;
        } else {
            prefName = prefNameTest;
            ref = ref.child("ZZTest");
            mGPAccountsRef = ref.child("Accounts");
            mUserRef = ref.child("User");
            mManualRestoreRef = ref.child("ManualResotreInfo");
            mDir = Environment.getExternalStorageDirectory() + "/.DataBackupTest/"
                    + AESUtil.encrypt(mKey.substring(mKey.length() / 2), mKey);
            mFileName = AESUtil.MD5("BAK");
            mFullPath = mDir + File.separator + mFileName;
        }

        // 第一次启动，未登录过GP，随机UserID
        mUserID = getUserID();
        if (checkNull(mUserID)) {
            mUserID = UUID.randomUUID().toString();
            saveToSharePreferences(uKey, mUserID);
        }

        updateUserID(getUserID());
    }

    public void dataManualRestore(String userID) {
        checkManualRestoreInfo(userID);
    }

    /**
     * Restore flow: an empty id fails at once; otherwise the restore-info node decides whether a
     * restore is allowed, and a missing node falls back to checking that the user node exists.
     */
    private void checkManualRestoreInfo(String userID) {
        if (TextUtils.isEmpty(userID)) {
            notifyUnityRestoreFailed(ERR_USER_ID_NOT_FOUND);
            return;
        }
        DatabaseReference restoreInfoRef = mManualRestoreRef.child(userID);
        // Added as a value listener but removed at the end of onDataChange, so in practice it
        // handles one delivery of the current value.
        restoreInfoRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A null value means no restore-info node exists for this id; whether restoring is
                // allowed rests entirely on canRestore.
                ManualRestroeInfo restoreInfo = dataSnapshot.getValue(ManualRestroeInfo.class);
                if (restoreInfo != null) {
                    if (restoreInfo.canRestore()) {
                        // 执行恢复操作
                        doManualRestore(userID, new ManualRestoreListener() {
                            @Override
                            public void onManualRestoreCompleted(String userID) {
                                // 恢复完成后，增加对应信息
                                // 一周回归
                                if (restoreInfo.overOneWeek()) {
                                    restoreInfo.setFirstrstoretime(System.currentTimeMillis());
                                    restoreInfo.setRestorecount(1);
                                } else {
                                    restoreInfo.setRestorecount(restoreInfo.getRestorecount() + 1);
                                }
                                restoreInfoRef.setValue(restoreInfo);
                            }
                        });
                    } else {
                        // 有这个数据，但是已经超过恢复次数
                        notifyUnityRestoreFailed(ERR_BEYOND_RESTORE_TIMES);
                    }
                } else {
                    // 没有这个数据，test if user-id is [not] existed
                    final DatabaseReference tmpUserDef = mUserRef.child(userID);
                    // This lookup decides between "unknown id" and "first manual restore for a
                    // known id".
                    tmpUserDef.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.getValue() == null) {
                                // no this user id
                                notifyUnityRestoreFailed(ERR_USER_ID_NOT_FOUND);
                            } else {
                                // 有这个数据，恢复之后就记录恢复的时间和次数
                                ManualRestroeInfo restoreInfo = new ManualRestroeInfo();
                                restoreInfo.setFirstrstoretime(System.currentTimeMillis());
                                restoreInfo.setRestorecount(1);
                                restoreInfoRef.setValue(restoreInfo);

                                // A null ManualRestoreListener is passed because the record for
                                // this id was already written just above.
                                doManualRestore(userID, null);
                            }

                            // remove form tmp ref
                            tmpUserDef.removeEventListener(this);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            notifyUnityRestoreFailed(ERR_UNKONWN);
                        }
                    });
                }

                // stop listen
                restoreInfoRef.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                notifyUnityRestoreFailed(ERR_UNKONWN);
            }
        });
    }

    /**
     * Nothing is reported when no RestoreListener is set; otherwise the listener receives a string
     * such as {"errorCode":"5"}.
     */
    private void notifyUnityRestoreFailed(String errCode) {
        if (getRestoreListener() != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("errorCode", errCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            getRestoreListener().onRestoreFailed(jsonObject.toString());
        }
    }

    /**
     * The parameter restoreListener is the ManualRestoreListener, while this.restoreListener is
     * the field RestoreListener; both go to readFromUserRef in separate slots.
     */
    private void doManualRestore(String mUserID, ManualRestoreListener restoreListener) {
        readFromUserRef(mUserID, null, null, this.restoreListener, restoreListener);
    }

    private static DataBackupHelper instance = null;

    @Deprecated
    public static DataBackupHelper getInstance(Context context) {
        // The instance is created lazily under the class lock; whichever getInstance overload runs
        // first builds it, and later calls to either one return that same object.
        if (instance == null) {
            synchronized (DataBackupHelper.class) {
                if (instance == null) {
                    instance = new DataBackupHelper(context);
                }
            }
        }
        return instance;
    }

    public static DataBackupHelper getInstance() {
        if (instance == null) {
            synchronized (DataBackupHelper.class) {
                if (instance == null) {
                    instance = new DataBackupHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Drops the sync listener and database references, then the singleton itself, so the next
     * getInstance builds a new instance with a fresh constructor run.
     */
    public static void destroy() {
        if (instance != null) {
            instance.setSyncListener(null);
            instance.mFirebaseDatabase = null;
            instance.mGPAccountsRef = null;
            instance.mUserRef = null;
        }
        instance = null;
    }

    /**
     * Returns the constant "NONE", so isAccountLoggedin is false and dataSync and updateContent
     * take their no-account branches in the shown code.
     */
    public String getCurrentAccount() {
        return "NONE";
    }

    public void setRestoreListener(RestoreListener l) {
        this.restoreListener = l;
    }

    public RestoreListener getRestoreListener() {
        return this.restoreListener;
    }


    /**
     * true sync完成
     * false sync没完成
     */
    private boolean bSynced = false;

    public boolean isSynced() {
        return bSynced;
    }

    private String mCurrentAccount = null;

    private String mUserID = null;
    private String mDir = null;
    private String mFileName = null;
    private String mFullPath = null;
    private String mKey = null;
    private DataBackupSyncListener syncListener;
    private RestoreListener restoreListener;

    // Realtime Database
    private FirebaseDatabase mFirebaseDatabase;
    private DatabaseReference mGPAccountsRef;
    private DatabaseReference mUserRef;
    private DatabaseReference mManualRestoreRef;

    /**
     * Uses the timestamp under tKey as the marker of local data; the default -1 and any value of 0
     * or less count as absent.
     */
    public boolean isSharePrefenceExist() {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        SharedPreferences pre = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        long time = pre.getLong(tKey, -1);
        return time > 0;
    }

    /**
     * Returns true for null or "" and for "null" in any casing, e.g. "NULL"; any other string
     * returns false.
     */
    private boolean checkNull(String stringTocheck) {
        if (!TextUtils.isEmpty(stringTocheck)) {
            return stringTocheck.toLowerCase().equals("null");
        }
        return true;
    }

    public void setSyncListener(DataBackupSyncListener syncListener) {
        this.syncListener = syncListener;
    }

    private void creatLocalFileDirs() {
        if (!TextUtils.isEmpty(mDir)) {
            File file = new File(mDir);

            // mkdirs creates any missing parent directories too; the backup file itself is created
            // later by the FileOutputStream.
            if (!file.exists()) file.mkdirs();
        }
    }

    private void encryptContentToLocal(String originData) {
        String result = "";
        // An empty input logs and returns, leaving whatever ciphertext was already stored under
        // vKey.
        if (TextUtils.isEmpty(originData)) {
            TLog.e(TAG, "originData can not be null");
            return;
        }
        result = AESUtil.encrypt(this.mKey.substring(this.mKey.length() / 2), originData);
        saveToSharePreferences(vKey, result);
    }

    private String prefName = prefNameRelease;

    /**
     * Only Boolean, Float, Integer, Long and String values are written; any other type falls
     * through and apply then commits an edit with nothing in it.
     */
    private void saveToSharePreferences(String k, Object v) {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        TLog.d(TAG, "save:KEY = " + k + ",Value = " + v.toString());
        SharedPreferences preferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        if (v instanceof Boolean) {
            editor.putBoolean(k, (Boolean) v);
        } else if (v instanceof Float) {
            editor.putFloat(k, (Float) v);
        } else if (v instanceof Integer) {
            editor.putInt(k, (Integer) v);
        } else if (v instanceof Long) {
            editor.putLong(k, (Long) v);
        } else if (v instanceof String) {
            editor.putString(k, (String) v);
        }
        editor.apply();
    }

    /**
     * Returns null when nothing is stored under vKey, otherwise the value decrypted with the same
     * half-package-name key used by encryptContentToLocal.
     */
    public String getContentValues() {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        SharedPreferences pre = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        String value = pre.getString(vKey, null);
        if (!TextUtils.isEmpty(value)) {
            value = AESUtil.decrypt(mKey.substring(mKey.length() / 2), value);
        }
        return value;
    }

    public long getTimestamp() {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        SharedPreferences pre = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        long time = pre.getLong(tKey, -1);
        return time;
    }

    /**
     * Besides returning the stored id, this also overwrites the mUserID field, setting it to null
     * when no id is stored.
     */
    public String getUserID() {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        SharedPreferences pre = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        mUserID = pre.getString(uKey, null);

        return mUserID;
    }

    public boolean isLocalFileExist() {
        boolean exist = false;

        // The file counts as present only if it exists and holds at least one byte, so an empty
        // file is not used for restoring.
        if (!TextUtils.isEmpty(this.mFullPath)) {
            File file = new File(this.mFullPath);

            if (file.exists()) {
                // check atleast one byte inside it.
                if (file.length() > 0) {
                    exist = true;
                }
            }
        }
        return exist;
    }

    public boolean isAccountLoggedin() {
        return !"NONE".equals(getCurrentAccount());
    }

    public void dataSync() {
        // The account is read again on every sync, because getCurrentAccount is a method and not a
        // cached value.
        bSynced = false;
        mCurrentAccount = getCurrentAccount();
        // No local data but a backup file: restore the preferences (user id and data) from it.
        if (!isSharePrefenceExist() && isLocalFileExist()) {
            loadSharedPreferencesFromFile(CustomActivityManager.getInstance().getApplicationContext(), new File(mFullPath));
        }
        // Checked again because loading from the file may have just filled the preferences.
        if (!isSharePrefenceExist()) {
            if ("NONE".equals(mCurrentAccount)) {
                // no account info
                TLog.e(TAG, "NO account & userid info, can not sync from server");

                // Without local data or an account there is no id to look up, so the sync ends at
                // once with bSynced set and the listener told.
                bSynced = true;
                if (syncListener != null) {
                    syncListener.onSyncFinished();
                }
                return;
            } else {
                Context context = CustomActivityManager.getInstance().getApplicationContext();
                String account = AESUtil.MD5(mCurrentAccount);
                String pkgName = AESUtil.MD5(context.getApplicationInfo().packageName);
                // The node at Accounts/MD5(account)/MD5(package name) holds the user id string
                // that updateContent wrote for this account.
                final DatabaseReference childRef = mGPAccountsRef.child(account).child(pkgName);
                childRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        String userID = snapshot.getValue(String.class);
                        if (!TextUtils.isEmpty(userID)) {
                            updateUserID(userID);
                            readFromUserRef(userID, null, syncListener, null, null);
                            // The listener is removed only after an id is found; with no id it
                            // stays attached, and the finish path runs again on each later change.
                            childRef.removeEventListener(this);
                        } else {
                            TLog.i(TAG, "no gp account info,may be sync will failed ");
                            bSynced = true;
                            if (syncListener != null) {
                                syncListener.onSyncFinished();
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        TLog.e("", databaseError.getDetails());
                    }
                });
            }
        } else {
            // Local data exists, so the stored id is used; updateUserID refreshes mUserID and
            // Analytics before the server profile is read.
            updateUserID(getUserID());
            readFromUserRef(mUserID, null, syncListener, null, null);
        }
    }

    public void updateContent(String contentValues) {
        Long timeStamp = System.currentTimeMillis();

        // The timestamp is saved first; readFromUserRef later compares it with the server's copy
        // of this same value.
        saveToSharePreferences(tKey, timeStamp);
        encryptContentToLocal(contentValues);
        mCurrentAccount = getCurrentAccount();

        // Tests the field, which the constructor and getUserID keep in step with preferences; a
        // missing id is replaced by a new UUID before any upload.
        if (checkNull(mUserID)) {
            mUserID = UUID.randomUUID().toString();
            saveToSharePreferences(uKey, mUserID);
        }

        updateUserID(getUserID());

        // update the content value
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        creatLocalFileDirs();
        // The file is written after the preference edits; because apply updates memory at once,
        // getAll already includes the new timestamp, content and id.
        saveSharedPreferencesToFile(context, new File(mFullPath));

        // The uploaded profile holds the decrypted string from getContentValues and the same
        // timestamp saved locally; readFromUserRef encrypts it again on the way back in.
        if ("NONE".equals(mCurrentAccount)) {
            if (mUserID != null)
                mUserRef.child(mUserID).setValue(new UserProfile(getContentValues(), timeStamp));
        } else {
            // 普通用户，走GP账号上传
            if (mUserID != null) {
                String account = AESUtil.MD5(mCurrentAccount);
                String pkgName = AESUtil.MD5(context.getApplicationInfo().packageName);
                GPAccount gpAccount = new GPAccount(account, mUserID, pkgName);

                // Maps the hashed account and package to the user id, so dataSync can later find
                // the id from the account alone; success and failure are only logged.
                mGPAccountsRef.child(gpAccount.getAccount()).child(gpAccount.getAppPkgName())
                        .setValue(gpAccount.getUserID()).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        TLog.e(TAG, "1-->onSuccess");
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        TLog.e(TAG, "1-->" + e.getMessage());
                    }
                });

                mUserRef.child(mUserID).setValue(new UserProfile(getContentValues(), timeStamp)).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        TLog.e(TAG, "2-->onSuccess");
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        TLog.e(TAG, "2-->" + e.getMessage());
                    }
                });
            }
        }
    }

    /**
     * An empty id or a null context leaves both mUserID and the Analytics user id as they were.
     */
    private void updateUserID(String userID) {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (!TextUtils.isEmpty(userID) && context != null) {
            mUserID = userID;
            FirebaseAnalytics.getInstance(context).setUserId(mUserID);
        }
    }

    public void goAccountSetting() {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        String[] array = {"com.google"};
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context and not from an Activity.
        Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, array);
        context.startActivity(intent);
    }

    /**
     * Serializes the whole preference map from getAll with Java object streams; returns true only
     * when writeObject completed, though the stream is flushed and closed in either case.
     */
    private boolean saveSharedPreferencesToFile(Context context, File dst) {
        boolean res = false;
        ObjectOutputStream output = null;

        try {
            output = new ObjectOutputStream(new FileOutputStream(dst));
            SharedPreferences pref = context.getSharedPreferences(prefName,
                    Context.MODE_PRIVATE);

            output.writeObject(pref.getAll());
            res = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (output != null) {
                    output.flush();
                    output.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return res;
    }

    @SuppressWarnings({"unchecked"})
    private boolean loadSharedPreferencesFromFile(Context context, File src) {
        boolean res = false;
        ObjectInputStream input = null;

        try {
            input = new ObjectInputStream(new FileInputStream(src));
            SharedPreferences.Editor prefEdit = context.getSharedPreferences(prefName,
                    Context.MODE_PRIVATE).edit();

            // In a SharedPreferences editor clear is applied before the puts, so after apply the
            // preferences hold exactly the restored entries.
            prefEdit.clear();
            // The file must contain a serialized Map with String keys; any other object makes this
            // cast or the loop below fail.
            Map<String, Object> entries = (Map<String, Object>) input.readObject();

            Iterator<Entry<String, Object>> iterator = entries.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<String, Object> entry = iterator.next();
                Object v = entry.getValue();
                String k = entry.getKey();
                TLog.d(TAG, "read:KEY = " + k + ",Value = " + v.toString());

                // Values are put back by their boxed type, matching the five types
                // saveToSharePreferences writes; other types are skipped.
                if (v instanceof Boolean) {
                    prefEdit.putBoolean(k, (Boolean) v);
                } else if (v instanceof Float) {
                    prefEdit.putFloat(k, (Float) v);
                } else if (v instanceof Integer) {
                    prefEdit.putInt(k, (Integer) v);
                } else if (v instanceof Long) {
                    prefEdit.putLong(k, (Long) v);
                } else if (v instanceof String) {
                    prefEdit.putString(k, (String) v);
                }
            }
            prefEdit.apply();
            res = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return res;
    }

    /**
     * Reads the server profile for userID once and overwrites local timestamp, content and id when
     * the timestamps differ. The three listener slots are optional: sync callers pass
     * syncListener, manual restore passes the RestoreListener and a ManualRestoreListener.
     */
    private void readFromUserRef(final String userID, File file,
                                 final DataBackupSyncListener syncListener,
                                 final RestoreListener restoreListener,
                                 final ManualRestoreListener manualRestoreListener) {
        if (TextUtils.isEmpty(userID)) return;

        // Captured before the listener is added, so the comparison uses the local value as it was
        // when the read started.
        final Long localTime = getTimestamp();
        final DatabaseReference userChildRef = mUserRef.child(userID);
        userChildRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                UserProfile profile = snapshot.getValue(UserProfile.class);

                if (profile != null) {
                    if (!TextUtils.isEmpty(userID)) {
                        Long remoteTime = profile.getTimestamp();

                        // Timestamps are compared for equality only, so a remote value differing
                        // in either direction replaces local data. Example: with no local data
                        // localTime is -1, which never equals a stored remote time, so the server
                        // copy is taken.
                        if (!localTime.equals(remoteTime)) {
                            saveToSharePreferences(tKey, remoteTime);
                            // Profile content goes through encryptContentToLocal, so it is stored
                            // encrypted; an empty remote profile leaves the old vKey value in
                            // place.
                            encryptContentToLocal(profile.getProfile());
                            // update userID
                            saveToSharePreferences(uKey, userID);
                            TLog.i(TAG, "local data was older than server,sync from Firebase DB ");

                            if (manualRestoreListener != null) {
                                manualRestoreListener.onManualRestoreCompleted(userID);
                            }

                        } else {
                            // nothing to do now.
                            TLog.i(TAG, "local data was same with server,no need to sync ");
                        }
                        // Removed after the first delivery so later server changes do not
                        // overwrite local data again.
                        userChildRef.removeEventListener(this);

                        // Success is reported both when data was replaced and when the timestamps
                        // already matched.
                        if (restoreListener != null) restoreListener.onRestoreSuccess();
                    }

                } else {
                    // No profile at this id: the read is stopped and the restore listener, if any,
                    // gets a plain message instead of a JSON error code.
                    userChildRef.removeEventListener(this);
                    if (restoreListener != null) restoreListener.onRestoreFailed("no data in server");
                }

                // Every onDataChange path ends here, so a sync is marked finished whether or not
                // data was copied.
                bSynced = true;
                TLog.i(TAG, "Firebase DB sync finished");
                if (syncListener != null) {
                    syncListener.onSyncFinished();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                TLog.i(TAG, "Firebase DB sync finished,but cancelled");
                if (restoreListener != null) {
                    restoreListener.onRestoreFailed("cancelled");
                }
                bSynced = true;
                if (syncListener != null) {
                    syncListener.onSyncFinished();
                }
            }
        });
    }

}
