package com.common.android.ads.platform.multiple.iconbanner;

import com.google.gson.annotations.SerializedName;

/**
 * The remote "custom_icon_banner": an icon banner that promotes an app.
 */
public class CustomIconBanner {
    /**
     * Gson fills these from the keys "icon" and "url". A missing key leaves the field null.
     */
    @SerializedName("icon") public String icon;
    @SerializedName("url") public String url;
}
