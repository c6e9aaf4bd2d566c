package com.common.android.ads;

public enum AdsErrorCode {
    INTERNAL_ERROR,
    INVALID_REQUEST,
    NETWORK_ERROR,
    NO_FILL,
    UNSUPPORTED_AD_TYPE;

    /**
     * The ad network's load error codes 0 to 3, in this order.
     */
    public static AdsErrorCode fromNetworkCode(int code) {
        // Relies on declaration order: reordering the first four constants changes the mapping.
        // Any other code, negative included, gives INTERNAL_ERROR.
        return code >= 0 && code <= 3 ? values()[code] : INTERNAL_ERROR;
    }
}
