/*
 * Stand-in for the Google Mobile Ads SDK (not served here; the ad service is not rebuilt).
 */
package com.google.android.gms.ads;

public class LoadAdError {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Fails the request when the ad unit id is empty, else null: every other request is filled.
     */
    static LoadAdError check(String adUnitId) {
        return adUnitId == null || adUnitId.isEmpty() ? new LoadAdError(ERROR_CODE_INVALID_REQUEST, "Invalid request: empty ad unit id") : null;
    }
}
