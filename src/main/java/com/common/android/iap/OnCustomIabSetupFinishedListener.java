/*
 * Receives the billing setup result; SSCIAPHelper also replays a stored result to a listener set
 * later.
 */
package com.common.android.iap;

public interface OnCustomIabSetupFinishedListener {
    void onIabSetupFinished(IabResult result);
}
