/*
 * Sets up analytics, in-app billing, ads, more-games, permissions and user data sync for Android,
 * Cocos2d-x and Unity hosts. A Builder creates the static instance, and build() runs init, which
 * sets the platform and then sets up IAP, analytics and the native environment in that order.
 * After that, preProcess must be called with an activity. It gates on privacy consent, waits for
 * the network, fetches remote configuration and starts anonymous sign-in. Remote values come from
 * Firebase Remote Config or, when isCN() is true, from a downloaded JSON file; each key passes
 * through initConfigs, which caches non-empty values locally and otherwise falls back to the
 * cached one. Unity hosts get network and data-sync notifications only once bUnityIsReady is set,
 * and unityIsReady replays anything that became ready before that.
 */
package com.common.android.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.common.android.InternalInterfaceManager;
import com.common.android.auth.SignInManager;
import com.common.android.ads.AdsManager;
import com.common.android.ads.AdsRemoteConfig;
import com.common.android.ads.base.AdsEvents;
import com.common.android.ads.listener.AdsAnalyticsListener;
import com.common.android.ads.platform.multiple.AdConfig;
import com.common.android.ads.platform.multiple.iconbanner.CustomIconBanner;
import com.common.android.analyticscenter.AnalyticsCenter;
import com.common.android.analyticscenter.AnalyticsCenterJni;
import com.common.android.analyticscenter.AnalyticsManager;
import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.base.BaseInternalManager;
import com.common.android.beans.AliYunRemoteConfig;
import com.common.android.beans.MainAppUrls;
import com.common.android.datasync.DataBackupSyncListener;
import com.common.android.iap.AndroidIAPListener;
import com.common.android.iap.IabResult;
import com.common.android.iap.OnCustomIabSetupFinishedListener;
import com.common.android.iap.SSCIAPHelper;
import com.common.android.listener.AnalyticsListener;
import com.common.android.listener.FileLoadListener;
import com.common.android.moregame.MoreGameBean;
import com.common.android.moregame.MoreGames;
import com.common.android.moregame.MoreGamesJni;
import com.common.android.permission.PermissionHelper;
import com.common.android.permission.PermissionJNI;
import com.common.android.system.SystemFunction;
import com.downloader.OnDownloadListener;
import com.downloader.PRDownloader;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

/**
 * Both listener interfaces are implemented by forwarding events to AnalyticsCenter, so an instance
 * can be passed to ad and analytics code as their event sink.
 */
public class MkSDK implements AnalyticsListener, AdsAnalyticsListener {
    private static final String TAG = "MkSDK";

    /**
     * Holds an application context whenever the constructor received an Activity, so the
     * long-lived static instance does not keep that activity alive.
     */
    private Context context;
    /**
     * Stays null unless setApplication is called. Without it, fetchRemoteConfigFromAliYun does
     * nothing and initMoreGameConfig always uses the plain moregames.json asset.
     */
    private Application application = null;
    private int appPlatform = AppPlateform.ANDROID;
    private int appStoreCode = PlatformCode.GOOGLEPLAY;
    /**
     * -1 means unset; initAds replaces it with 31 and stores that back, so later calls keep the
     * same value.
     */
    private int adType = -1;
    /**
     * -1 means unset; initAnalytics replaces it with 64 before starting the analytics session.
     */
    private int analyticsType = -1;
    private boolean debugMode = false;
    private boolean IapAlphaTest = false;
    private boolean needRateUsDlg = false;
    private boolean checkNetwork = true;
    private boolean showCheckNetworkProgress = false;
    private boolean needDataSync = false;
    /**
     * Defaults to true. When false, initIAP returns at once and neither remote iap_config path
     * reconfigures SKUs.
     */
    private boolean needIAP = true;
    private boolean bFirstPreloadAds = true;
    /**
     * Set only by unityIsReady. While it is false on a Unity host, ad preloading and the network
     * and data-sync notifications are held back.
     */
    private boolean bUnityIsReady = false;
    private InternalInterfaceManager.NetworkCheckListener networkCheckListener;
    private UnityMessageListener unityMessageListener;
    /**
     * Assigned by every constructor call, so getInstance returns the most recently constructed
     * MkSDK, normally the one made by the latest Builder.
     */
    private static MkSDK instance;
    /**
     * Process-wide flag set by init and cleared by destroy; getInstance, preProcess and the
     * remote_config branch of initConfigs all check it.
     */
    private static boolean bSdkInited = false;
    private long cacheExpirationSeconds = 0;//每次从网络加载 Remote Config
    private boolean enableRemoteConfig = true;
    /**
     * Read only when the enable_ads_event value is empty both remotely and in the local cache.
     */
    private boolean enableAdsEvent = false;
    /**
     * Written by the Timer thread and read in the Firebase completion callback, hence volatile.
     * Once it is true, a later successful fetch is only cached, not applied.
     */
    private volatile boolean bFetchConfigTimeout = false;

    //Skus
    private String mSkusForGP = null;
    @SuppressWarnings("CanBeFinal")
    private String keyPrivacy = "PrivacyAgreed";

    /**
     * Created by initIAP only for the Google Play store code and stays null otherwise, which is
     * why each use checks it for null.
     */
    protected SSCIAPHelper mIAPHelper;
    /**
     * Persists a Firebase fetch that succeeded after the 15-second timer had already applied local
     * values, so these values reach the app on the next launch through initConfigs' cache
     * fallback. It writes nine keys. enable_ads_event is read as a long and saved as its decimal
     * text, so a remote 1 is stored as "1", which initConfigs later treats as enabled.
     */
    private void cacheFetchedValueAfterTimeout(FirebaseRemoteConfig config){
        BaseInternalManager.saveLocalValue("remote_config",config.getString("remote_config"));
        BaseInternalManager.saveLocalValue("enable_ads_event",""+config.getLong("enable_ads_event"));
        BaseInternalManager.saveLocalValue("test_lab",config.getString("test_lab"));
        BaseInternalManager.saveLocalValue("main_app_urls",config.getString("main_app_urls"));
        BaseInternalManager.saveLocalValue("disable_subscription",config.getString("disable_subscription"));
        BaseInternalManager.saveLocalValue("more_games",config.getString("more_games"));
        BaseInternalManager.saveLocalValue("common_key",config.getString("common_key"));
        BaseInternalManager.saveLocalValue("custom_icon_banner",config.getString("custom_icon_banner"));
        BaseInternalManager.saveLocalValue("tag_for_child",config.getString("tag_for_child"));
    }
    /**
     * Runs the post-consent startup: fetch remote config and, when data sync is allowed, sign in
     * anonymously. If network checking is allowed, both steps wait for NetworkUtil to report a
     * connection; otherwise they run immediately.
     */
    private void checkNetwork(Activity activity) {
        if (NetworkUtil.getInstance().isAllowedToCheckNetwork()) {
            NetworkUtil.getInstance().setNetworkListener(new AnalyticsListener.NetworkListener() {
                @Override
                public void onPreCheck(NetworkUtil networkUtil) {

                }

                @Override
                public void onPostCheck(NetworkUtil networkUtil, boolean connected) {
                    if (connected) {
                        fetchRemoteConfigOrNot();
                        if (InternalInterfaceManager.getInstance().isAllowedUserDataSync()) {
                            signInAnonymous(activity);
                        }
                        // Clearing the listener after the first connected result stops later
                        // connectivity checks from fetching config and signing in again. A
                        // disconnected result leaves the listener registered so it keeps waiting.
                        NetworkUtil.getInstance().setNetworkListener(null);
                    }
                }
            });
        } else {
            fetchRemoteConfigOrNot();
            if (InternalInterfaceManager.getInstance().isAllowedUserDataSync()) {
                signInAnonymous(activity);
            }
        }
    }

    public static boolean checkSDKInited() {
        return bSdkInited;
    }

    /**
     * Tears down the managed singletons and clears bSdkInited but keeps the static instance, so
     * the next getInstance call runs init on it again with its earlier settings.
     */
    public static void destroy() {
        TLog.d("MKSDK", "releasing MK SDK..... ");
        InternalInterfaceManager.destroy();
        AnalyticsCenter.destroy();
        AnalyticsManager.destroy();
        PermissionHelper.destroy();
        AdsManager.destroy();
        CustomActivityManager.destroy();
        bSdkInited = false;
    }

    /**
     * The completion listener is registered before the sync starts, so even a sync that finishes
     * at once reaches it; the listener then forwards the synced user data to the game engine.
     */
    private void doDataSync() {
        InternalInterfaceManager.getInstance().setDataBackupSyncListener(new DataBackupSyncListener() {
            @Override
            public void onSyncFinished() {
                notifyDataSyncStatus2GameEngine();
            }
        });
        InternalInterfaceManager.getInstance().userDataSync();
    }

    /**
     * Loads configuration for the CN path by downloading a JSON file keyed by store, package and
     * app version into the app files directory, then passing each field through initConfigs. It
     * returns silently when application is null or when the package name, app version or store
     * name is empty.
     */
    private void fetchRemoteConfigFromAliYun() {
        //获取阿里云的配置，然后使用它的value直接完成拉取操作
        if (application != null) {
            String packageName = application.getPackageName();
            String appCurrentVer = InternalInterfaceManager.getInstance().getAppCurrentVersion();
            String appStoreName = PlatformCode.getAppStoreName(getApplication());
            if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(appCurrentVer) || TextUtils.isEmpty(appStoreName)) {
                TLog.e(TAG, "fetchRemoteConfigFromAliYun Failed, parameters error!!");
                return;
            }
            // The t parameter is the current time in milliseconds, which makes each request URL
            // distinct so an intermediate cache cannot hand back an earlier copy.
            String url = "https://remote-config-cdn.example/android/json/" + appStoreName + "/" + packageName + "/" + appCurrentVer + ".json?t=" + System.currentTimeMillis();
            TLog.i(TAG, "fetchRemoteConfigFromAliYun: URL = " + url);
            String targetDir = context.getFilesDir().getAbsolutePath();
            if(TextUtils.isEmpty(url)) return;
            // Example: app version 2.3.0 downloads to <filesDir>/2.3.0.json, replacing any file
            // with that name left by a previous run.
            String downloadFileName = appCurrentVer + ".json";
            String outputFile = targetDir + File.separator + downloadFileName;
            //下载更新前先删除之前的json
            File cachedFile = new File(outputFile);
            if (cachedFile.exists()) {
                Log.e(TAG, "fetchRemoteConfigFromAliYun: File is deleted");
                cachedFile.delete();
            }
            if (cachedFile.exists()) {
                //忽略
            } else {
                TLog.d(TAG, "fetchRemoteConfigFromAliYun: File downloading,url:"+url);
                // The result arrives asynchronously. Completion parses the file; onError applies
                // cached or built-in values instead.
                PRDownloader.download(url, targetDir, downloadFileName).build().start(new OnDownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        String json = null;
                        try {
                            // Reads the whole file in one read sized by available() and decodes it
                            // as UTF-8. An I/O error leaves json null, and then nothing below
                            // runs.
                            InputStream is = new FileInputStream(cachedFile);
                            int size = is.available();
                            byte[] buffer = new byte[size];
                            is.read(buffer);
                            is.close();
                            json = new String(buffer, "UTF-8");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (!TextUtils.isEmpty(json)) {
                            TLog.i(TAG, "fetchRemoteConfigFromAliYun: json=" + json);
                            AliYunRemoteConfig aliYunRemoteConfig = AppUtils.fromJson(json, AliYunRemoteConfig.class);
                            if (aliYunRemoteConfig != null) {
                                // Object fields are serialised back to JSON so initConfigs gets
                                // the same string form the Firebase path supplies. A missing
                                // object is passed as null, which makes initConfigs use the cached
                                // value.
                                AdConfig adConfig = aliYunRemoteConfig.tagForChild;
                                if (adConfig != null) {
                                    initConfigs("tag_for_child", AppUtils.toJson(adConfig), 1);
                                } else {
                                    initConfigs("tag_for_child", null, 2);
                                }
                                AdsRemoteConfig adsRemoteConfig = aliYunRemoteConfig.remoteConfig;
                                if (adsRemoteConfig != null) {
                                    initConfigs("remote_config", AppUtils.toJson(adsRemoteConfig), 1);
                                } else {
                                    initConfigs("remote_config", null, 2);
                                }
                                // String fields are passed with type 1 even when null or empty;
                                // initConfigs then reads the cache, and for these keys the type
                                // changes nothing.
                                String enableAdsEvent = aliYunRemoteConfig.enableAdsEvent;
                                initConfigs("enable_ads_event", enableAdsEvent, 1);
                                MainAppUrls mainAppUrls = aliYunRemoteConfig.mainAppUrls;
                                if (mainAppUrls != null) {
                                    initConfigs("main_app_urls", AppUtils.toJson(mainAppUrls), 1);
                                } else {
                                    initConfigs("main_app_urls", null, 2);
                                }
                                String disableSub = aliYunRemoteConfig.disableSubscription;
                                initConfigs("disable_subscription", disableSub, 1);
                                // Here the type picks the load path: a missing object passes 2,
                                // which initConfigs maps to local loading, while a present one is
                                // loaded as remote.
                                MoreGameBean moreGames = aliYunRemoteConfig.moreGames;
                                if (moreGames != null) {
                                    initConfigs("more_games", AppUtils.toJson(moreGames), 1);
                                } else {
                                    initConfigs("more_games", null, 2);
                                }
                                String commonKey = aliYunRemoteConfig.commonKey;
                                initConfigs("common_key", commonKey, 1);

                                // Covers common_key1 to common_key10 inclusive, ten keys besides
                                // plain common_key. Each falls to the default branch of
                                // initConfigs, which only caches non-empty values.
                                for (int i = 1; i <= 10; i++) {
                                    String key = "common_key" + i;
                                    String hash = aliYunRemoteConfig.getCommonKeyByIndex(i);
                                    initConfigs(key, hash, 1);
                                }
                                // Skipped when absent; for this default-branch key, a null value
                                // would only have caused a cache read.
                                CustomIconBanner customIconBanner = aliYunRemoteConfig.customIconBanner;
                                if (customIconBanner != null) {
                                    initConfigs("custom_icon_banner", AppUtils.toJson(customIconBanner), 1);
                                }
                                String excludeEvent = aliYunRemoteConfig.excludeEvents;
                                initConfigs("exclude_events", excludeEvent, 1);

                                String iapConfig = aliYunRemoteConfig.iapConfig;
                                initConfigs("iap_config", iapConfig, 1);

                                // The fetched iap_config reconfigures SKUs only when IAP is
                                // wanted, the manifest meta-data has a GpIapKey and initIAP
                                // created the helper.
                                if (needIAP && !TextUtils.isEmpty(MkSDK.getInstance().getGPBillingKey()) && mIAPHelper != null) {
                                    TLog.i("SSCIAPHelper", "=======configSkus fetched Aliyun remote iap config ==========");
                                    mIAPHelper.configSkus(iapConfig);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(com.downloader.Error error) {
                        // Any download failure, server errors included, falls back to cached
                        // values, and for more games to the bundled assets.
                        initLocalOrCachedConfigs();
                        if (error != null) {
                            TLog.e(TAG, "fetchRemoteConfigFromAliYun, " + error.getServerErrorMessage());
                        }
                    }
                });
            }
        }
    }

    /**
     * Picks the config source. With remote config disabled it goes straight to cached values; when
     * isCN() is true it uses the JSON download; otherwise it uses Firebase Remote Config with a
     * 15-second fallback timer.
     */
    private void fetchRemoteConfigOrNot() {
        if (!enableRemoteConfig) {
            initLocalOrCachedConfigs();
            return;
        }

        if (InternalInterfaceManager.getInstance().isCN()) {
            fetchRemoteConfigFromAliYun();
        } else {
            final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(cacheExpirationSeconds)
                    .build();
            firebaseRemoteConfig.setConfigSettingsAsync(configSettings);
            // If fetchAndActivate has not finished within 15000 ms, the timer, running on its own
            // background thread, marks the timeout and applies local values, so ad setup does not
            // wait on the network indefinitely.
            Timer timer=new Timer();
            //15s 超时后读取本地的配置
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    TLog.i(TAG," remote time out, use local config");
                    bFetchConfigTimeout=true;
                    initLocalOrCachedConfigs();
                }
            },15000);

            firebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(Task<Boolean> task) {
                    // Cancelling stops a pending timeout. If the timer has already fired,
                    // bFetchConfigTimeout makes a successful result be cached only, instead of
                    // being applied a second time.
                    timer.cancel();
                    if (task.isSuccessful()) {
                        if(bFetchConfigTimeout){
                            TLog.i(TAG,"Fetched successfully after time out(10s),cache value directly");
                            cacheFetchedValueAfterTimeout(firebaseRemoteConfig);
                        }else{
                            // getString returns an empty string for keys the project has not
                            // defined, and initConfigs treats empty as "use the cached value", so
                            // undefined keys keep their last known value.
                            String tagForChild = firebaseRemoteConfig.getString("tag_for_child");
                            initConfigs("tag_for_child", tagForChild, 1);

                            String remoteConfig = firebaseRemoteConfig.getString("remote_config");
                            initConfigs("remote_config", remoteConfig, 1);
                            // Read as text here, so a remote numeric 1 arrives as "1" and enables
                            // ads events.
                            String enableAdsEvent = firebaseRemoteConfig.getString("enable_ads_event");
                            initConfigs("enable_ads_event", enableAdsEvent, 1);
                            String testLab = firebaseRemoteConfig.getString("test_lab");
                            initConfigs("test_lab", testLab, 1);
                            String mainAppUrls = firebaseRemoteConfig.getString("main_app_urls");
                            initConfigs("main_app_urls", mainAppUrls, 1);
                            String disableSub = firebaseRemoteConfig.getString("disable_subscription");
                            initConfigs("disable_subscription", disableSub, 1);
                            String moreGames = firebaseRemoteConfig.getString("more_games");
                            initConfigs("more_games", moreGames, 1);
                            String commonKey = firebaseRemoteConfig.getString("common_key");
                            initConfigs("common_key", commonKey, 1);

                            // Each of common_key1 to common_key10 is read and, when non-empty,
                            // cached under its own name.
                            for (int i = 1; i <= 10; i++) {
                                String key = "common_key" + i;
                                String hash = firebaseRemoteConfig.getString(key);
                                initConfigs(key, hash, 1);
                            }
                            String customIconBanner = firebaseRemoteConfig.getString("custom_icon_banner");
                            initConfigs("custom_icon_banner", customIconBanner, 1);

                            String excludeEvent = firebaseRemoteConfig.getString("exclude_events");
                            initConfigs("exclude_events", excludeEvent, 1);
                            String iapConfig = firebaseRemoteConfig.getString("iap_config");
                            initConfigs("iap_config", iapConfig, 1);

                            if (needIAP && !TextUtils.isEmpty(MkSDK.getInstance().getGPBillingKey()) && mIAPHelper != null) {
                                TLog.i("SSCIAPHelper", "=======configSkus fetched remote iap config ==========");
                                mIAPHelper.configSkus(iapConfig);
                            }
                        }
                    } else {
                        // A failed fetch applies only the six keys handled by
                        // initLocalOrCachedConfigs.
                        TLog.i(TAG, " remote failed, use local config ");
                        initLocalOrCachedConfigs();
                    }
                }
            });
        }
    }

    /**
     * Returns true, meaning debug, when the package info cannot be found. A missing DebugMode
     * meta-data key, or no meta-data at all, yields false.
     */
    public static boolean getDebugMode(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            // Bundle.getBoolean returns false when the key is absent or not stored as a boolean.
            return metaData != null && metaData.getBoolean("DebugMode");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Returns the static instance, first running init when a constructed instance has not been
     * initialised or was destroyed. It throws when no MkSDK has ever been constructed.
     */
    public static MkSDK getInstance() {
        if (!bSdkInited) {
            if (instance == null) {
                throw new RuntimeException("MkSDK need to be initialized first!");
            } else {
                instance.init();
            }
        }
        return instance;
    }

    /**
     * Falls back to store code 32 when the package info or its meta-data cannot be found.
     */
    public static int getPlatformCode(Context context) {
        return AppUtils.getStoreCode(context);
    }

    /**
     * The flag is set before initSDK runs, so getInstance calls made from then on return without
     * entering init again; calling init a second time throws.
     */
    private void init() {
        TLog.e(TAG, "MKSDK init call------");
        if (bSdkInited) {
            throw new RuntimeException("MK SDK is already initialized! ");
        }
        bSdkInited = true;
        initSDK();
    }

    /**
     * If no ad type was set, 31 is used, and the choice is kept in adType for later calls.
     */
    private void initAds() {
        if (getAdType() == -1) {
            adType = 31;
        }
        AdsManager.getInstance().setup(adType, isDebugMode());
    }

    /**
     * Cocos2d-x hosts use the JNI analytics bridge and other platforms use AnalyticsCenter; both
     * get the same debug flag, store code and analytics type.
     */
    private void initAnalytics() {
        if (getAnalyticsType() == -1) {
            analyticsType = 64;
        }
        if (AppPlateform.isCocos2dx()) {
            AnalyticsCenterJni.getInstace().setDebugMode(isDebugMode());
            AnalyticsCenterJni.getInstace().setPlateform(getAppStoreCode());
            AnalyticsCenterJni.getInstace().startSession(context, analyticsType);
        } else {
            AnalyticsCenter.getInstace().setDebugMode(isDebugMode());
            AnalyticsCenter.getInstace().setPlateform(getAppStoreCode());
            AnalyticsCenter.getInstace().startSession(context, analyticsType);
        }
    }

    /**
     * Applies one configuration key. A non-empty v is saved under k and used; an empty or null v
     * is replaced by the locally saved value for k. The switch then acts on the key: remote_config
     * sets up ads, enable_ads_event switches ads events, more_games loads the more-games list, and
     * the remaining keys are only stored. type matters only for more_games.
     */
    private void initConfigs(String k, String v, int type) {
        // The caller's value is kept because v may be replaced by the cached one, and the default
        // branch saves only a value that came from the remote source.
        final String rawValue = v;
        if (TextUtils.isEmpty(v)) {
            //从文件中读取最新的配置文件
            v = BaseInternalManager.getLocalValue(k);
            TLog.d(TAG, "Local/Cached config: key = " + k + ",value = " + v);
        } else {
            //将远程配置保存到本地文件
            BaseInternalManager.saveLocalValue(k, v);
            TLog.d(TAG, "Remote config: key = " + k + ",value = " + v);
        }

        switch (k) {
            case "test_lab":
                //nothing need to do for test lab
                break;
            case "main_app_urls":
            case "disable_subscription":
                break;
            case "more_games":
                //调用方的类型 2（本地）对应从本地读取 1，其余视为远程 2
                initMoreGameConfig(type == 2 ? 1 : 2);
                break;
            case "remote_config":
                // remote_config is ignored until init has run, because handling it sets up the ad
                // SDKs and preloads ads.
                if (!MkSDK.checkSDKInited()) return;
                AdsRemoteConfig adsRemoteConfig = null;
                // An empty value with nothing cached passes null to setRemoteConfig, and ads are
                // still initialised and preloaded.
                if (!TextUtils.isEmpty(v)) {
                    adsRemoteConfig = AppUtils.fromJson(v, AdsRemoteConfig.class);
                }
                AdsManager.getInstance().setRemoteConfig(adsRemoteConfig);
                //读取完广告ID就初始化广告
                initAds();
                AdsManager.getInstance().initMediationAdsSDKs();
                loadAdsAndNotifyNetWorkStatus2GameEngine();//加载相应的广告
                break;
            case "enable_ads_event":
                // Example: "1" enables ads events; "0" or any other non-empty text disables them;
                // an empty value with nothing cached falls back to the enableAdsEvent builder
                // flag.
                if ("1".equals(v)) {
                    AdsEvents.enable();
                    TLog.d(TAG, "Enable ads event");
                } else {
                    if (!TextUtils.isEmpty(v)) {
                        AdsEvents.disable();
                        TLog.d(TAG, "Disable ads event2");
                    } else {
                        if (enableAdsEvent) {
                            AdsEvents.enable();
                            TLog.d(TAG, "Local Enable ads event");
                        } else {
                            AdsEvents.disable();
                            TLog.d(TAG, "Local Disable ads event1");
                        }
                    }
                }
                break;
            default:
                // Keys such as tag_for_child, common_key1 to common_key10, custom_icon_banner,
                // exclude_events and iap_config end up here, so they are only cached.
                if (!TextUtils.isEmpty(rawValue)) BaseInternalManager.saveLocalValue(k, rawValue);
                break;
        }
    }

    /**
     * Creates the Google Play billing helper only when IAP is wanted and the store code is
     * GOOGLEPLAY. Without a GpIapKey meta-data value the helper still exists, but initIAP and the
     * setup listener are never run.
     */
    private void initIAP() {
        if (!isNeedIAP()) return;
        if (getAppStoreCode() == PlatformCode.GOOGLEPLAY) {
            SSCIAPHelper.platformCode = getAppStoreCode();
            mIAPHelper = new SSCIAPHelper(context);
            mIAPHelper.setDebugMode(isDebugMode());
            String publicKey = getGPBillingKey();
            if (TextUtils.isEmpty(publicKey)) {
                TLog.w("SSCIAPHelper", "'GpIapKey' 是必需的配置，否则无法正确初始化 Google-Play Billing sdk");
                return;
            }
            mIAPHelper.initIAP();
            mIAPHelper.setPublicKey(publicKey);
            // Once billing setup succeeds, SKUs come from the cached iap_config if there is one,
            // else from the bundled iap-config.json asset. If that asset is missing, the result is
            // null and no SKUs are configured here.
            mIAPHelper.setSetupBillingListener(new OnCustomIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    if (result.isSuccess()) {
                        TLog.i("SSCIAPHelper", "=======Billing support==========");
                        String configJson = BaseInternalManager.getLocalValue("iap_config");
                        if (TextUtils.isEmpty(configJson)) {
                            configJson = loadLocalJsonFromAssets("iap-config.json");
                            TLog.i("SSCIAPHelper", "iap-config 来自工程内置文件");
                        } else {
                            TLog.i("SSCIAPHelper", "iap-config 来自项目上次的缓存");
                        }
                        if (configJson != null) {
                            TLog.i("SSCIAPHelper", "=======configSkus onIabSetupFinished ==========");
                            mIAPHelper.configSkus(configJson);
                        }
                    } else {
                        TLog.i("SSCIAPHelper", "=======Billing unsupported======");
                    }
                }
            });
        }
    }

    /**
     * Fallback used on timeout, fetch failure, download error or disabled remote config. Passing
     * null makes each key read its cached value, and type 2 sends more_games down the local
     * loading path.
     */
    private void initLocalOrCachedConfigs() {
        //从本地缓存或内置配置中读取
        initConfigs("remote_config", null, 2);
        initConfigs("enable_ads_event", null, 2);
        initConfigs("test_lab", null, 2);
        initConfigs("main_app_urls", null, 2);
        initConfigs("disable_subscription", null, 2);
        initConfigs("more_games", null, 2);
    }

    /**
     * type 1 is the local path: take the last saved LastMoreGameJson, otherwise the bundled asset,
     * and copy it into the more_games key before downloading. type 2 expects more_games to hold
     * the remote JSON already.
     */
    private void initMoreGameConfig(int type) {
        if (type == 1) {//当从本地读取配置的时候
            String configJson = BaseInternalManager.getLocalValue("LastMoreGameJson");
            if (TextUtils.isEmpty(configJson)) {
                String jsonName;
                // Example: for a non-Google-Play store whose name is S, the asset read is
                // moregames-S.json. Google Play, or a null application, reads moregames.json.
                if (application != null && PlatformCode.getStoreCode(application) != PlatformCode.GOOGLEPLAY) {
                    jsonName = "moregames-" + PlatformCode.getAppStoreName(application) + ".json";
                } else {
                    jsonName = "moregames.json";
                }
                configJson = loadLocalJsonFromAssets(jsonName);
                // When neither the cache nor the asset yields JSON, more_games keeps whatever it
                // held, and loadMoreGames still runs.
                if (!TextUtils.isEmpty(configJson)) {
                    BaseInternalManager.saveLocalValue("more_games", configJson);
                    TLog.d(TAG, "Force to read project's more games json :" + jsonName);
                } else {
                    Log.e(TAG, "Parse local more games json failed");
                }
            } else {
                BaseInternalManager.saveLocalValue("more_games", configJson);
            }
        }

        if(AppUtils.isDebug()) {
            String moregamejson = BaseInternalManager.getLocalValue("more_games");
            TLog.d(TAG, (type == 1 ? "From Local" : "From Remote") + " moregame.json = " + moregamejson);
        }
        loadMoreGames(type);
    }

    /**
     * Android and Unity share the Java MoreGames singleton, while Cocos2d-x uses the JNI bridge.
     * Any other platform value creates nothing.
     */
    private void initMoreGames() {
        int platform = AppPlateform.getPlateform();
        switch (platform) {
            case AppPlateform.ANDROID:
            case AppPlateform.UNITY3D:
                MoreGames.getInstance(context, getAppStoreCode());
                break;
            case AppPlateform.COCOS2DX:
                MoreGamesJni.setup(context, getAppStoreCode());
                break;
        }
    }

    /**
     * The platform is set first because initAnalytics and setupNativeEnvironment branch on
     * AppPlateform. initIAP runs before setupNativeEnvironment so a Cocos2d-x host finds
     * mIAPHelper ready for initNativeEnv.
     */
    private void initSDK() {
        AppPlateform.setPlateform(getAppPlatform());
        initIAP();
        initAnalytics();
        InternalInterfaceManager.getInstance().setAllowedToCheckNetwork(isCheckNetwork());
        InternalInterfaceManager.getInstance().setAllowedUserDataSync(isNeedDataSync());
        NetworkUtil.getInstance().setAllowedToShowLoadingView(isShowCheckNetworkProgress());
        setupNativeEnvironment();
    }

    private void loadAds() {
        AdsManager.getInstance().preloadAll();
        bFirstPreloadAds = false;
    }

    /**
     * The network-ready flag is set before the Unity check so that a later unityIsReady call sees
     * it and replays the preload and notification.
     */
    private void loadAdsAndNotifyNetWorkStatus2GameEngine() {
        TLog.d(TAG, "Unity:loadAdsAndNotifyNetWorkStatus2GameEngine");
        InternalInterfaceManager.getInstance().setNetworkIsReady(true);
        if (AppPlateform.isUnity3D()) {
            if (bUnityIsReady) {
                loadAds();
                InternalInterfaceManager.getInstance().notifyNetworkStatus(true);
            }
        } else {
            loadAds();
            InternalInterfaceManager.getInstance().notifyNetworkStatus(true);
        }
    }

    @SuppressWarnings("unused")
    private void loadAliCloudMoreGamesConfig(final FileLoadListener configLoadListener) {
        if (context == null) return;
        TLog.i(TAG,"China area, loading more games config from ali yun");
        final String url = "https://moregame-cdn.example/gp/json/" + context.getPackageName() + "/" + "moregames.json";
        final File targetDirFile = context.getFilesDir();
        if (!targetDirFile.exists())
            targetDirFile.mkdirs();
        BaseInternalManager.getInstance().getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // Removes any earlier moregames.json in the files directory before requesting a
                // new one.
                File file = new File(targetDirFile.getAbsolutePath() + "/" + "moregames.json");
                if (file.exists()) {
                    file.delete();
                }
                try {
                    HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
                    conn.setDoOutput(false);
                    conn.setRequestMethod("GET");
                    // Only a 200 response is read. Any other code reaches neither the success
                    // handling nor the listener.
                    if (conn.getResponseCode() == 200) {
                        InputStream inputStream = conn.getInputStream();
                        StringBuilder builder = new StringBuilder();
                        String line = null;
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        // readLine drops the line breaks, so the stored value is the body joined
                        // into one line, which is still the same JSON document.
                        while ((line = reader.readLine()) != null) {
                            builder.append(line);
                        }
                        inputStream.close();
                        String result = builder.toString();
                        if (!TextUtils.isEmpty(result)) {
                            TLog.d(TAG, "fetch ali moregame json = " + result);
                            BaseInternalManager.saveLocalValue("more_games", result);
                            initMoreGameConfig(2);
                            TLog.e(TAG, "download success,ali:" + url);
                            if (configLoadListener != null)
                                configLoadListener.onFileLoadedSuccess(file.getAbsolutePath());
                        }
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    TLog.e(TAG, "download failed,ali:" + url);
                    initMoreGameConfig(1);//下载失败时，使用本地的json
                    if (configLoadListener != null)
                        configLoadListener.onFileLoadFailed(e);
                } catch (IOException e) {
                    e.printStackTrace();
                    TLog.e(TAG, "download failed,ali:" + url);
                    initMoreGameConfig(1);
                    if (configLoadListener != null)
                        configLoadListener.onFileLoadFailed(e);
                }
            }
        });
    }

    /**
     * type is passed through to download, 1 for local and 2 for remote, as chosen by
     * initMoreGameConfig. On Unity the message listener is attached before the download starts.
     */
    private void loadMoreGames(int type) {
        int platform = AppPlateform.getPlateform();
        switch (platform) {
            case AppPlateform.ANDROID:
                MoreGames.getInstance(context, getAppStoreCode()).download(type);
                break;
            case AppPlateform.COCOS2DX:
                MoreGamesJni.getInstance().download(type);
                break;
            case AppPlateform.UNITY3D:
                /**
                 * Note:需要处理Unity3D调用消息回调的接口
                 */
                MoreGames.getInstance(context).setUnityMessageListener(unityMessageListener);
                MoreGames.getInstance(context, getAppStoreCode()).download(type);
                break;
        }
    }

    /**
     * Sends the synced cloud user data to the engine, or an empty string when there is none. A
     * Unity host must have bUnityIsReady; otherwise unityIsReady sends the data later if
     * isUserDataSynced is true.
     */
    private void notifyDataSyncStatus2GameEngine() {
        String gmCloudData = InternalInterfaceManager.getInstance().getUserData();
        if (TextUtils.isEmpty(gmCloudData)) gmCloudData = "";
        if (AppPlateform.isUnity3D() && bUnityIsReady) {
            InternalInterfaceManager.getInstance().notifyDataSync(gmCloudData);
        } else if (!AppPlateform.isUnity3D()) {
            InternalInterfaceManager.getInstance().notifyDataSync(gmCloudData);
        }
    }

    /**
     * 当实例化完MkSDK，并且设置了unity消息监听接口以后，所有的功能单例需要统一设置消息监听
     */
    private void registerUnityMessageListener() {
        // AnalyticsManager.getInstance only creates that singleton; no listener is set on it.
        // mIAPHelper exists only after init has run initIAP, so when this runs from the Builder
        // before build, the IAP helper is skipped.
        if (AppPlateform.isUnity3D()) {
            //广告部分的消息监听
            AdsManager.getInstance().setUnityMsgLister(unityMessageListener);
            //内部接口管理类的消息监听
            InternalInterfaceManager.getInstance().setUnityMessageListener(unityMessageListener);
            //分析统计模块的消息监听
            AnalyticsManager.getInstance();
            //权限申请相关的消息监听
            PermissionHelper.getInstance().setUnityMessageListener(unityMessageListener);
            //内购消息监听
            if (mIAPHelper != null) {
                mIAPHelper.setUnityMessageListener(unityMessageListener);
            }
        }
    }

    /**
     * A successful sign-in goes on to data sync; a failed sign-in does nothing further, so no sync
     * happens on that run.
     */
    private void signInAnonymous(final Activity activity) {
        SignInManager.getInstance().signIn(new SignInManager.SignInListener() {
            @Override
            public void onSignInSuccess() {
                tryDataSyncPermissions(activity);
            }

            @Override
            public void onSignInFailed() {
            }
        });
    }

    private void tryDataSyncPermissions(final Activity activity) {
        doDataSync();
    }

    /**
     * Marks the Unity engine as ready, then replays what was held back: ad preload and the network
     * notice if the network is already ready, and the data-sync notice if sync has already
     * finished.
     */
    private void unityIsReady() {
        TLog.e(TAG, "Unity Engine Called unityIsReady");
        bUnityIsReady = true;
        if (InternalInterfaceManager.getInstance().isNetworkIsReady()) {
            loadAdsAndNotifyNetWorkStatus2GameEngine();
        }
        if (InternalInterfaceManager.getInstance().isUserDataSynced()) {
            notifyDataSyncStatus2GameEngine();
        }
    }

    /**
     * Takes effect only when the enable_ads_event value is empty both remotely and in the cache,
     * and must be set before config is applied.
     */
    public void enableAdsEvent(boolean enable) {
        enableAdsEvent = enable;
    }

    /**
     * When false, fetchRemoteConfigOrNot skips both remote sources and uses cached values; set it
     * before preProcess runs.
     */
    public void enableRemoteConfig(boolean enable) {
        this.enableRemoteConfig = enable;
    }

    public int getAdType() {
        return adType;
    }

    public int getAnalyticsType() {
        return analyticsType;
    }

    public int getAppPlatform() {
        return appPlatform;
    }

    public int getAppStoreCode() {
        return appStoreCode;
    }

    public Application getApplication() {
        return application;
    }

    /**
     * Reads GpIapKey from the application meta-data on every call. Returns null when the package
     * is not found or the key is absent.
     */
    public String getGPBillingKey() {
        String publicKey = null;
        try {
            publicKey = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("GpIapKey");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return publicKey;
    }

    public SSCIAPHelper getIAPHelper() {
        return mIAPHelper;
    }

    public InternalInterfaceManager getInternalManager() {
        return InternalInterfaceManager.getInstance();
    }

    public UnityMessageListener getUnityMessageListener() {
        return unityMessageListener;
    }

    /**
     * Forwards to the billing helper first, when one was created, then always to
     * InternalInterfaceManager.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mIAPHelper != null) {
            mIAPHelper.handleActivityResult(requestCode, resultCode, data);
        }
        InternalInterfaceManager.getInstance().handleActivityResult(requestCode, resultCode, data);
    }

    public boolean isCheckNetwork() {
        return checkNetwork;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public boolean isIapAlphaTest() {
        return IapAlphaTest;
    }

    public boolean isNeedDataSync() {
        return needDataSync;
    }

    public boolean isNeedIAP() {
        return needIAP;
    }

    public boolean isNeedRateUsDlg() {
        return needRateUsDlg;
    }

    public boolean isShowCheckNetworkProgress() {
        return showCheckNetworkProgress;
    }

    /**
     * Reads the named asset in one read sized by available() and decodes it as UTF-8. Returns null
     * when the asset cannot be opened or read.
     */
    public String loadLocalJsonFromAssets(String assetsName) {
        String json = null;
        try {
            InputStream is = context.getAssets().open(assetsName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void onAdsAnalytics(HashMap<String, Object> map) {
        // Expects non-null Category, Action and Label entries, and always sends the event with
        // value -1.
        if (map == null || map.isEmpty()) return;
        String category = map.get("Category").toString();
        String action = map.get("Action").toString();
        String label = map.get("Label").toString();
        AnalyticsCenter.getInstace().sendEvent(category, action, label, -1);
    }

    @Override
    public void onAnalytics(String category, String action) {
        AnalyticsCenter.getInstace().sendEvent(category, action);
    }

    /**
     * Must run after init, otherwise it throws. The consent dialog is skipped when "yes" is stored
     * under keyPrivacy or the store name is "gp".
     */
    public void preProcess(final Activity activity) {
        if (!MkSDK.checkSDKInited()) {
            throw new RuntimeException("MkSDK is not initialized! ");
        }

        //已同意隐私协议或 gp 商店时直接检查网络，否则先弹隐私协议
        boolean bCheck = "yes".equals(BaseInternalManager.getLocalValue(keyPrivacy)) || "gp".equals(InternalInterfaceManager.getInstance().getAppStoreName());
        if (bCheck) {
            checkNetwork(activity);
        } else {
            InternalInterfaceManager.getInstance().showPrivacyDialog(new View.OnClickListener() {
                //不同意
                @Override
                public void onClick(View view) {
                    // Declining the privacy dialog ends the process with exit status 1.
                    System.exit(1);
                }
            }, new View.OnClickListener() {
                //同意，设置已经是同意状态
                @Override
                public void onClick(View view) {
                    // Startup continues before consent is saved. The stored "yes" makes later
                    // launches skip the dialog.
                    checkNetwork(activity);
                    BaseInternalManager.saveLocalValue(keyPrivacy, "yes");
                }
            });
        }
    }

    @Deprecated
    public void registerSkusForIAP(String skus) {
        this.mSkusForGP = skus;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public void setAnalyticsType(int analyticsType) {
        this.analyticsType = analyticsType;
    }

    /**
     * AndroidDataSyncListener
     * Register android data sync listener for auto sync user data.
     *
     * @param listener user data sync listener
     */
    public void setAndroidDataSyncListener(InternalInterfaceManager.DataSyncListener listener) {
        getInternalManager().setDataSyncListener(listener);
    }

    /**
     * AndroidNativeIapListener
     * Register android listener for procession iap.
     *
     * @param listener use listener for handling android purchase event.
     */
    public void setAndroidNativeIapListener(AndroidIAPListener listener) {
        // A non-Android platform only logs an error. The listener is still set when the helper
        // exists, and has no effect when IAP was never created.
        if (!AppPlateform.isAndroid()) {
            TLog.e(TAG, "Method [setAndroidNativeIapListener] is only apply for android native app!");
        }
        if (getIAPHelper() != null)
            getIAPHelper().setAndroidIapListener(listener);
    }


    /**
     * Updates the global AppPlateform at once, not only the field, so platform checks made before
     * init already see it. registerUnityMessageListener is one of them, which is why the platform
     * must be set before the Unity listener.
     */
    public void setAppPlatform(int appPlatform) {
        this.appPlatform = appPlatform;
        AppPlateform.setPlateform(appPlatform);//统一设置平台类型
    }

    public void setAppStoreCode(int appStoreCode) {
        this.appStoreCode = appStoreCode;
    }

    /**
     * Also hands the application to CustomActivityManager. The CN config download and the
     * store-specific more-games asset both need it.
     */
    public void setApplication(Application application) {
        this.application = application;
        CustomActivityManager.getInstance().setApplication(this.application);
    }

    public void setCheckNetwork(boolean isCheck) {
        this.checkNetwork = isCheck;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void setIapAlphaTest(boolean alphaTest) {
        IapAlphaTest = alphaTest;
    }

    public void setNeedDataSync(boolean needDataSync) {
        this.needDataSync = needDataSync;
    }

    public void setNeedIAP(boolean needIAP) {
        this.needIAP = needIAP;
    }

    public void setNeedRateUsDlg(boolean needRateUsDlg) {
        this.needRateUsDlg = needRateUsDlg;
    }

    public void setShowCheckNetworkProgress(boolean isShowProgress) {
        this.showCheckNetworkProgress = isShowProgress;
    }

    /**
     * Stores the listener and, on Unity hosts, immediately passes it to the ads, internal,
     * permission and IAP modules. The platform must already be Unity for that to happen.
     */
    public void setUnityMessageListener(UnityMessageListener listener) {
        this.unityMessageListener = listener;
        registerUnityMessageListener();
    }

    /**
     * Outside CN, Google Play services must be available; otherwise the method returns before
     * more-games setup and saving the app icon. Cocos2d-x hosts also set up native system
     * functions, the IAP native environment and permission JNI. Other hosts only create the
     * SystemFunction singleton and set the permission helper's context to null.
     */
    public void setupNativeEnvironment() {
        //如果是国内版本，不需要检测Google Service的存在
        boolean googleApiAvailable = !InternalInterfaceManager.getInstance().isCN() ? Utils.checkPlayServices(context) : true;
        if (googleApiAvailable) {
            if (AppPlateform.isCocos2dx()) {
                SystemFunction.getInstance(context, getAppStoreCode()).initialize();
                if (mIAPHelper != null) {
                    mIAPHelper.initNativeEnv();
                }
                PermissionJNI.setup();
            } else {
                SystemFunction.getInstance(context, getAppStoreCode());//Java 层调用的时候可能需要
                PermissionHelper.getInstance().setContext(null);
            }
        } else {
            return;
        }
        initMoreGames();
        InternalInterfaceManager.getInstance().saveAppIcon();
    }

    @Override
    public void onAnalytics(String category, String action, String label, long value) {
        AnalyticsCenter.getInstace().sendEvent(category, action, label, value);
    }

    /**
     * Each Builder constructs a new MkSDK that immediately becomes the static instance. Most
     * setters only store values, but appPlatform, setApplication and setUnityMessageListener act
     * at once. build() runs init and throws if the SDK is already initialised.
     */
    public static class Builder {
        private MkSDK sdk;

        public Builder(Context context) {
            sdk = new MkSDK(context);
        }

        /**
         * Use IAP alphaTest code
         *
         * @param alphaTest use this function to configure alphaTest mode
         * @return use builder
         */
        @Deprecated
        public Builder alphaTest(boolean alphaTest) {
            sdk.setIapAlphaTest(alphaTest);
            return this;
        }

        /**
         * Attach plateform info.
         *
         * @param platform plateform code
         * @return use builder
         */
        public Builder appPlatform(int platform) {
            sdk.setAppPlatform(platform);
            return this;
        }

        /**
         * Attach store info
         *
         * @param code store code
         * @return use builder
         */
        public Builder appStoreCode(int code) {
            sdk.setAppStoreCode(code);
            return this;
        }

        /**
         * Call build after all other options, since init reads them right away.
         */
        public MkSDK build() {
            sdk.init();
            return sdk;
        }

        /**
         * Configure is check network enable or not
         *
         * @param isCheck enable check network or not
         * @return use builder
         */
        public Builder checkNetwork(boolean isCheck) {
            sdk.setCheckNetwork(isCheck);
            return this;
        }

        /**
         * Configure debug mode
         *
         * @param debug enable debug mode or not
         * @return use builder
         */
        public Builder debugMode(boolean debug) {
            sdk.setDebugMode(debug);
            return this;
        }

        /**
         * Configure is enable ads event
         *
         * @param enable enable adsEvent or not
         * @return use builder
         */
        public Builder enableAdsEvent(boolean enable) {
            sdk.enableAdsEvent(enable);
            return this;
        }

        /**
         * Configure is enable remote config
         *
         * @param enable enable remote config or not.
         * @return use builder
         */
        public Builder enableRemoteConfig(boolean enable) {
            sdk.enableRemoteConfig(enable);
            return this;
        }

        /**
         * Configure user data sync mode
         *
         * @param needSync enable sync user data or not
         * @return use builder
         */
        public Builder needDataSync(boolean needSync) {
            sdk.setNeedDataSync(needSync);
            return this;
        }

        /**
         * Configure user needIAP service
         *
         * @param need is need iap
         * @return use builder
         */
        public Builder needIAP(boolean need) {
            sdk.setNeedIAP(need);
            return this;
        }

        /**
         * Configure use rate us dialog
         *
         * @param use use rate us dialog or not
         * @return use builder
         */
        public Builder needRateUsDialog(boolean use) {
            sdk.setNeedRateUsDlg(use);
            return this;
        }

        /**
         * Need show network checking progress dialog
         *
         * @param isNeed is need progress dialog or not
         * @return use builder
         */
        public Builder needShowNetwrokCheckingProgress(boolean isNeed) {
            sdk.setShowCheckNetworkProgress(isNeed);
            return this;
        }

        /**
         * Register skus configuration.
         *
         * @param skusJsonFilePath skus configuration
         * @return use builder
         */
        @Deprecated
        public Builder registerSkus(String skusJsonFilePath) {
            sdk.registerSkusForIAP(skusJsonFilePath);
            return this;
        }

        public Builder setAdTypes(int type) {
            sdk.setAdType(type);
            return this;
        }

        public Builder setAnalyticTypes(int type) {
            sdk.setAnalyticsType(type);
            return this;
        }

        /**
         * Attach application instance
         * @param application application
         * @return builder
         */
        public Builder setApplication(Application application) {
            sdk.setApplication(application);
            return this;
        }

        /**
         * 当发现Unity引擎的时候，设置UnityMessageListener的消息监听
         *
         * @param unityListener unity消息监听
         * @return builder
         */
        public Builder setUnityMessageListener(UnityMessageListener unityListener) {
            sdk.setUnityMessageListener(unityListener);
            return this;
        }
    }

    public static String getPublicLibsVersion() {
    	return "1.0.1";
     }

    /**
     * An Activity is replaced by its application context. Registering as instance here lets
     * getInstance initialise an instance that was constructed but not yet built.
     */
    protected MkSDK(Context context) {
        if(context instanceof Activity) {
        	this.context = context.getApplicationContext();
        } else {
        	this.context = context;
        }
        
        instance = this;
    }

    /**
     * build() returns the same object the Builder's constructor already made the instance, so this
     * assignment keeps it.
     */
    public static void init(Builder builder) {
        if (builder == null) {
            throw new RuntimeException("Mk SDK can not be initialized, builder must not be null! ");
        }
        instance = builder.build();
    }

    /**
     * Initializes the SDK with the given context and application.
     *
     * @param context     context; an activity context is replaced by its application context
     * @param application apk instance
     */
    public static void init(Context context, Application application) {
        // Uses the default settings: Google Play store, Android platform, remote config, IAP and
        // network checking enabled, and ad and analytics types 31 and 64.
        if (context == null) {
            throw new RuntimeException("Mk SDK can not be initialized, context must not be null ! ");
        }
        Builder builder = new Builder(context).setApplication(application);
        MkSDK.init(builder);
    }
}
