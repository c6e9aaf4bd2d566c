/*
 * Gson-mapped model of a remote parameter list. Each field is bound to a JSON key through
 * @SerializedName, and its initializer is the value kept when that key is absent. Eleven generic
 * string slots, commonKey to commonKey10, are read by number through getCommonKeyByIndex. The
 * nested objects for the icon banner, more games, child tagging, app URLs and ad settings stay
 * null until the JSON supplies them.
 */
package com.common.android.beans;

import com.common.android.ads.AdsRemoteConfig;
import com.common.android.ads.platform.multiple.AdConfig;
import com.common.android.ads.platform.multiple.iconbanner.CustomIconBanner;
import com.common.android.moregame.MoreGameBean;
import com.google.gson.annotations.SerializedName;

/**
 * 对应 阿里云 参数列表中的 key 和 value
 */
public class AliYunRemoteConfig {

    @SerializedName("common_key") public String  commonKey = "";
    @SerializedName("common_key1") public String  commonKey1 = "";
    @SerializedName("common_key2") public String  commonKey2 = "";
    @SerializedName("common_key3") public String  commonKey3 = "";
    @SerializedName("common_key4") public String  commonKey4 = "";
    @SerializedName("common_key5") public String  commonKey5 = "";
    @SerializedName("common_key6") public String  commonKey6 = "";
    @SerializedName("common_key7") public String  commonKey7 = "";
    @SerializedName("common_key8") public String  commonKey8 = "";
    @SerializedName("common_key9") public String  commonKey9 = "";
    @SerializedName("common_key10") public String  commonKey10 = "";

    /**
     * Defaults to 1 when the key is missing. Because the field is an int, Gson accepts a number or
     * a numeric string here, and any other text makes parsing fail.
     */
    @SerializedName("disable_ad_onresume") public int disableAdOnResume = 1;

    @SerializedName("custom_icon_banner") public CustomIconBanner customIconBanner = null;

    @SerializedName("more_games") public MoreGameBean moreGames = null;

    @SerializedName("tag_for_child") public AdConfig tagForChild = null;

    /**
     * Kept as a raw string with an empty default rather than as a boolean.
     */
    @SerializedName("disable_subscription") public String disableSubscription = "";
    @SerializedName("main_app_urls") public MainAppUrls mainAppUrls = null;
    @SerializedName("remote_config") public AdsRemoteConfig remoteConfig = null;

    /**
     * Both event settings are raw strings that are empty unless the JSON provides them.
     */
    @SerializedName("enable_ads_event") public String enableAdsEvent = "";
    @SerializedName("exclude_events") public String excludeEvents = "";

    /**
     * Stored as an unparsed string, empty by default.
     */
    @SerializedName("iap_config") public String iapConfig = "";

    // index 0 and unknown indexes fall back to commonKey
    public String getCommonKeyByIndex(int index){
        // For example, index 3 returns commonKey3, while 11 or -1 fall to the default branch and
        // return commonKey.
        String valueStr = commonKey;
        switch (index){
            case 1 : valueStr = commonKey1 ;break;
            case 2 : valueStr = commonKey2 ;break;
            case 3 : valueStr = commonKey3 ;break;
            case 4 : valueStr = commonKey4 ;break;
            case 5 : valueStr = commonKey5 ;break;
            case 6 : valueStr = commonKey6 ;break;
            case 7 : valueStr = commonKey7 ;break;
            case 8 : valueStr = commonKey8 ;break;
            case 9 : valueStr = commonKey9 ;break;
            case 10 : valueStr = commonKey10 ;break;
            default: break;
        }
        return valueStr;
    }
}
