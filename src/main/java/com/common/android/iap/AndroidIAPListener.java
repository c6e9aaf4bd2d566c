package com.common.android.iap;

/**
 * An Android app's callback for purchases.
 */
public interface AndroidIAPListener {
    /**
     * Called once for each product of a purchase whose signature verifies.
     */
    void onPurchased(String productId);

    /**
     * Called when the billing result is not OK or holds no purchase list.
     */
    void onPurchaseFailed(IabResult result);
}
