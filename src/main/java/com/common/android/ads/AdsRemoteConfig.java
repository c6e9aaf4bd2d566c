/*
 * Holds the ad settings that Gson fills from a JSON object, with each field bound to the key named
 * in its @SerializedName. The no-argument constructor sets the defaults, and Gson keeps them for
 * any key the JSON lacks. Most getters hand back the raw value. The three "in Q1" fields are
 * comma-separated integer lists, which getBannerInQ1Ids, getInterstitialInQ1Ids and
 * getInterstitialCrossInQ1Ids turn into de-duplicated lists that are never null.
 */
package com.common.android.ads;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class AdsRemoteConfig {

    @SerializedName("ENABLE_ADS_EVENT")
    private int enableAdsEvent;
    @SerializedName("ADMOB_APP_ID")
    private String admobAppId;
    @SerializedName("APP_IDS")
    private String appIds;

    @SerializedName("UNITY_GAME_ID")
    private String unityGameId;
    @SerializedName("MINTEGRAL_APP_ID")
    private String mintegralAppId;
    @SerializedName("MINTEGRAL_APP_KEY")
    private String mintegralAppKey;

    @SerializedName("PAD_BANNER_IDS")
    private String padBannerIds;
    @SerializedName("PHONE_BANNER_IDS")
    private String phoneBannerIds;
    @SerializedName("PHONE_INTERSTITIAL_IDS")
    private String phoneInterstitialIds;
    @SerializedName("PAD_INTERSTITIAL_IDS")
    private String padInterstitialIds;
    @SerializedName("PHONE_INTERSTITIAL_CROSS_IDS")
    private String phoneInterstitialCrossIds;
    @SerializedName("PAD_INTERSTITIAL_CROSS_IDS")
    private String padInterstitialCrossIds;
    @SerializedName("BANNER_Q1_TIMER")
    private int bannerQ1Timer;
    @SerializedName("BANNER_Q2_TIMER")
    private int bannerQ2Timer;
    @SerializedName("INTERSTITIAL_Q1_TIMER")
    private int interstitialQ1Timer;
    @SerializedName("INTERSTITIAL_Q2_TIMER")
    private int interstitialQ2Timer;
    @SerializedName("REQUEST_TIME_INTERVAL")
    private int requestTimeInterval;
    @SerializedName("BANNER_REFRESH_TIMER")
    private int bannerRefreshTimer;
    /**
     * Comma-separated integer lists, stored as raw text and parsed only when their getters are
     * called.
     */
    @SerializedName("BANNER_IN_Q1")
    private String bannerInQ1;
    @SerializedName("INTERSTITIAL_IN_Q1")
    private String interstitialInQ1;
    @SerializedName("INTERSTITIAL_CROSS_IN_Q1")
    private String interstitialCrossInQ1;

    /**
     * Gson uses this no-argument constructor before it copies in the JSON values, so an absent key
     * leaves its field as set here: null for strings, -1 for the timers and the interval, and 0
     * for enableAdsEvent. Callers can test a timer getter for -1 to see that the key was missing.
     */
    public AdsRemoteConfig(){
        enableAdsEvent = 0;
        admobAppId = null;
        appIds= null;
        unityGameId = null;
        mintegralAppId = null;
        mintegralAppKey = null;
        padBannerIds = null;
        phoneBannerIds = null;
        phoneInterstitialIds = null;
        padInterstitialIds = null;
        phoneInterstitialCrossIds = null;
        padInterstitialCrossIds = null;
        bannerQ1Timer = -1;
        bannerQ2Timer = -1;
        interstitialQ1Timer = -1;
        interstitialQ2Timer = -1;
        requestTimeInterval = -1;
        bannerRefreshTimer = -1;
        bannerInQ1 = null;
        interstitialInQ1 = null;
        interstitialCrossInQ1 = null;
    }

    public String getAdmobAppId() {
        return admobAppId;
    }

    public String getAppIds() {
        return appIds;
    }

    public int getBannerQ1Timer() {
        return bannerQ1Timer;
    }

    public int getBannerQ2Timer() {
        return bannerQ2Timer;
    }

    public int getBannerRefreshTimer() {
        return bannerRefreshTimer;
    }


    /**
     * 解析第一队列多个插屏广告平台id
     * @return
     */
    @NonNull
    public List<Integer> getInterstitialCrossInQ1Ids() {
        // Parsed fresh on each call through parseIntList, so every call returns a new list built
        // from the current string.
        return parseIntList(interstitialCrossInQ1);
    }

    /**
     * Does the same parsing as parseIntList, only written inline, and gives the same results for
     * the same input.
     */
    @NonNull public List<Integer> getBannerInQ1Ids(){
        List<Integer> intList = new ArrayList<>();
        if (!TextUtils.isEmpty(bannerInQ1)) {
            String[] ids = bannerInQ1.split(",");
            if (ids.length > 0) {
                for (String id : ids) {
                    if (!TextUtils.isEmpty(id)) {
                        int tmp = -1;
                        try {
                            tmp = Integer.parseInt(id);
                            if(!intList.contains(tmp)){
                                intList.add(tmp);
                            }
                        } catch (NumberFormatException e) {
                            Log.e("AdsRemoteConfig", "msg: "+id);
                        }
                    }
                }
            }
        }
        return intList;
    }

    public int getInterstitialQ1Timer() {
        return interstitialQ1Timer;
    }

    public int getInterstitialQ2Timer() {
        return interstitialQ2Timer;
    }

    @NonNull public List<Integer> getInterstitialInQ1Ids() {
        return parseIntList(interstitialInQ1);
    }

    public String getPadBannerIds() {
        return padBannerIds;
    }

    public String getPadInterstitialCrossIds() {
        return padInterstitialCrossIds;
    }

    public String getPadInterstitialIds() {
        return padInterstitialIds;
    }

    public String getPhoneBannerIds() {
        return phoneBannerIds;
    }

    public String getPhoneInterstitialCrossIds() {
        return phoneInterstitialCrossIds;
    }

    public String getPhoneInterstitialIds() {
        return phoneInterstitialIds;
    }

    public int getRequestTimeInterval() {
        return requestTimeInterval;
    }

    /**
     * Splits on commas, skips empty pieces, parses each remaining piece as a decimal int and keeps
     * only its first occurrence, in input order. For example, "3, 1,3,x,,2" splits into "3", " 1",
     * "3", "x", "", "2". Integer.parseInt rejects " 1" because of the space and rejects "x", and
     * both are logged and dropped. The second "3" is a duplicate and the empty piece is skipped,
     * so the result is [3, 2]. Null or empty input returns an empty, mutable list.
     */
    @NonNull private List<Integer> parseIntList(@Nullable String tmpIds) {
        List<Integer> intList = new ArrayList<>();
        if (!TextUtils.isEmpty(tmpIds)) {
            String[] ids = tmpIds.split(",");
            // A string made only of commas, such as ",,", splits into a zero-length array, because
            // split drops trailing empty strings.
            if (ids.length > 0) {
                for (String id : ids) {
                    if (!TextUtils.isEmpty(id)) {
                        int tmp = -1;
                        try {
                            tmp = Integer.parseInt(id);
                            // contains compares Integer values with equals, so duplicates are
                            // removed by numeric value.
                            if(!intList.contains(tmp)){
                                intList.add(tmp);
                            }
                        } catch (NumberFormatException e) {
                            Log.e("AdsRemoteConfig", "msg: "+id);
                        }
                    }
                }
            }
        }
        return intList;
    }
}
