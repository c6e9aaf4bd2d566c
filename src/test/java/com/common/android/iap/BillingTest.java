/*
 * Checks how MkSDK sets up SSCIAPHelper. Without the GpIapKey meta-data no billing client is made;
 * with a key the setup result ends as BILLING_UNAVAILABLE and no products load. configSkus accepts
 * the asset config and refuses broken input, and the SDK forwards its listener and activity
 * results to the helper. Private fields are read with ReflectionHelpers, and log lines from
 * SSCIAPHelper serve as evidence of what ran.
 */
package com.common.android.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.common.android.SdkTestSupport;
import com.common.android.utils.MkSDK;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class BillingTest extends SdkTestSupport {

    @Test
    public void withoutAKeyTheHelperIsNotSetUp() {
        MkSDK.init(builder());
        SSCIAPHelper helper = MkSDK.getInstance().getIAPHelper();
        assertNotNull(helper);
        // The billingClient field stays null, and the log names the missing 'GpIapKey'.
        assertNull(ReflectionHelpers.getField(helper, "billingClient"));
        assertTrue(log("SSCIAPHelper").contains("'GpIapKey'"));
    }

    @Test
    public void withAKeyUnavailableBillingIsReportedAndConfiguresNothing() {
        metaData().putString("GpIapKey", "placeholder-key-for-the-test");
        MkSDK.init(builder());
        // Setup reports asynchronously, so the test waits up to 5000 for the log line before
        // reading setupResult.
        waitFor(() -> log("SSCIAPHelper").contains("Billing unsupported"), 5000);
        SSCIAPHelper helper = MkSDK.getInstance().getIAPHelper();
        IabResult result = ReflectionHelpers.getField(helper, "setupResult");
        assertEquals(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, result.getResponse());
        assertFalse(result.isSuccess());
        assertTrue(log("SSCIAPHelper").contains("=======Billing unsupported======"));
        assertTrue(helper.getProducts().isEmpty());
    }

    @Test
    public void configSkusKeepsTheProductsAndRefusesABrokenConfig() {
        MkSDK.init(builder());
        SSCIAPHelper helper = MkSDK.getInstance().getIAPHelper();
        // The asset holds three products. The truncated JSON and the bare array are both refused
        // and leave those three in place, so a failed configSkus does not clear the list.
        assertTrue(helper.configSkus(MkSDK.getInstance().loadLocalJsonFromAssets("iap-config.json")));
        assertEquals(3, helper.getProducts().size());
        assertFalse(helper.configSkus("{\"inapp\": [\"a\""));
        assertFalse(helper.configSkus("[1, 2]"));
        assertEquals(3, helper.getProducts().size());
    }

    @Test
    public void theSdkHandsItsCallsToTheHelper() {
        installPlayServices();
        MkSDK.init(builder().appPlatform(2));
        // With installPlayServices and appPlatform(2), the helper logs its store as 32 during
        // init.
        assertTrue(log("SSCIAPHelper").contains("initNativeEnv: store = 32"));
        SSCIAPHelper helper = MkSDK.getInstance().getIAPHelper();
        AndroidIAPListener listener = new AndroidIAPListener() {
            public void onPurchased(String productId) { }

            public void onPurchaseFailed(IabResult result) { }
        };
        MkSDK.getInstance().setAndroidNativeIapListener(listener);
        // The SDK stores the very same listener object in the helper, and handleActivityResult
        // with a null Intent still reaches the helper's log.
        assertEquals(listener, ReflectionHelpers.getField(helper, "androidIapListener"));
        MkSDK.getInstance().handleActivityResult(7, 0, null);
        assertTrue(log("SSCIAPHelper").contains("handleActivityResult: 7, 0"));
    }
}
