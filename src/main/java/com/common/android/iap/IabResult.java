package com.common.android.iap;

import com.android.billingclient.api.BillingClient;

/**
 * The result of a billing operation: a Play Billing response code and its message.
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    /**
     * Only Play Billing's OK code counts as success; every other code, including user-cancelled,
     * is a failure.
     */
    public boolean isSuccess() {
        return response == BillingClient.BillingResponseCode.OK;
    }

    @Override
    public String toString() {
        return "IabResult: " + response + " (" + message + ")";
    }
}
