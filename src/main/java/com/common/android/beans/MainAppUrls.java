package com.common.android.beans;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The remote "main_app_urls": the links of the main apps, by store.
 */
public class MainAppUrls {
    /**
     * Null when the JSON has no "urls" key.
     */
    @SerializedName("urls") public List<String> urls;
}
