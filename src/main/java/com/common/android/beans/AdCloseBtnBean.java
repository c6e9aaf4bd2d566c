package com.common.android.beans;

import com.google.gson.annotations.SerializedName;

/**
 * The ad close button's look on one device type ("phone" or "tablet").
 */
public class AdCloseBtnBean {
    /**
     * Gson leaves a missing key at its default: null here, and 0 for the number fields.
     */
    @SerializedName("device_type") public String deviceType;
    @SerializedName("btn_alpha") public float btnAlpha;
    @SerializedName("btn_size") public int btnSize;
}
