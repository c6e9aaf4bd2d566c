/*
 * Connects to Google Play Billing, keeps the list of products to query, and reports verified
 * purchases to an Android listener and to the game through Unity messages. initIAP builds the
 * client and starts the connection, and the setup result is stored so that a setup listener set
 * afterwards still receives it. configSkus replaces the product list under a lock. Product details
 * are queried after setup and after each config, but only while the client is ready and the list
 * is non-empty. onPurchasesUpdated receives purchases, and each one must verify against the RSA
 * key from setPublicKey before its products are reported.
 */
package com.common.android.iap;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.common.android.ads.AdsManager;
import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.utils.TLog;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Google Play Billing for the app and the game. The setup result reaches the setup listener
 * whenever it is set; a purchase counts only when its signature verifies with the app's key.
 */
public class SSCIAPHelper implements PurchasesUpdatedListener {
    private static final String TAG = "SSCIAPHelper";
    /**
     * This is public and static and is set from outside; here only initNativeEnv reads it, to log
     * it.
     */
    public static int platformCode;

    private final Context context;
    private boolean debugMode = false;
    private String publicKey;
    private BillingClient billingClient;
    /**
     * Null until the connection first reports back, then kept so that setSetupBillingListener can
     * replay it.
     */
    private IabResult setupResult;
    private OnCustomIabSetupFinishedListener setupListener;
    private UnityMessageListener unityMessageListener;
    private AndroidIAPListener androidIapListener;
    /**
     * Every read and replacement happens inside a synchronized block on this list.
     */
    private final List<QueryProductDetailsParams.Product> products = new ArrayList<>();

    public SSCIAPHelper(Context context) {
        // The application context is kept so the helper never holds on to an activity.
        this.context = context.getApplicationContext();
    }

    public void setDebugMode(boolean debug) {
        this.debugMode = debug;
    }

    public void setPublicKey(String key) {
        this.publicKey = key;
    }

    public void setUnityMessageListener(UnityMessageListener listener) {
        this.unityMessageListener = listener;
    }

    public void setAndroidIapListener(AndroidIAPListener listener) {
        this.androidIapListener = listener;
    }

    /**
     * Connects to Google Play Billing; the result goes to the setup listener.
     */
    public void initIAP() {
        // Each call builds a new client and drops the reference to any earlier one. The builder
        // requires pending purchases to be enabled, here for one-time products.
        billingClient = BillingClient.newBuilder(context).setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The result is stored before the listener runs, so a listener set at any later
                // time gets it replayed. A failed setup is stored and reported the same way as a
                // successful one.
                setupResult = new IabResult(billingResult.getResponseCode(), billingResult.getDebugMessage());
                TLog.i(TAG, "setup finished: " + setupResult);
                if (setupListener != null) setupListener.onIabSetupFinished(setupResult);
                // This queries products that were configured before the connection was ready.
                // After a failed setup the client is not ready, so queryProducts does nothing.
                queryProducts();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The disconnect is only logged and no reconnect is started, so queryProducts
                // stays idle until the client is ready again.
                TLog.w(TAG, "billing service disconnected");
            }
        });
    }

    public void setSetupBillingListener(OnCustomIabSetupFinishedListener listener) {
        this.setupListener = listener;
        // When setup has already finished, the stored result is replayed at once, so it does not
        // matter whether this call comes before or after setup finishes.
        if (setupResult != null && listener != null) listener.onIabSetupFinished(setupResult);
    }

    /**
     * Keeps the products of a config {"inapp": [ids], "subs": [ids]} for the billing queries;
     * false, with nothing changed, for a config that does not parse.
     */
    public boolean configSkus(String json) {
        // The config is parsed into a separate list first, so a bad config leaves the current
        // products untouched.
        List<QueryProductDetailsParams.Product> parsed = new ArrayList<>();
        try {
            JsonObject config = JsonParser.parseString(json).getAsJsonObject();
            // The JSON keys are the billing product type strings themselves, so each id takes the
            // type of its array; for example, {"inapp": ["coins"]} yields one INAPP product named
            // coins.
            for (String type : new String[]{BillingClient.ProductType.INAPP, BillingClient.ProductType.SUBS}) {
                // A missing key counts as an empty list. A key whose value is not an array throws,
                // and the whole config is refused.
                JsonArray ids = config.has(type) ? config.getAsJsonArray(type) : new JsonArray();
                for (JsonElement id : ids) {
                    parsed.add(QueryProductDetailsParams.Product.newBuilder().setProductId(id.getAsString()).setProductType(type).build());
                }
            }
        } catch (RuntimeException e) {
            // Malformed JSON, a root that is not an object, or an id that is not a string all end
            // here, with the current products kept.
            TLog.e(TAG, "configSkus refused: " + e.getMessage());
            return false;
        }
        // The clear and addAll happen under one lock, so getProducts never sees a half-filled
        // list.
        synchronized (products) {
            products.clear();
            products.addAll(parsed);
        }
        TLog.i(TAG, "configSkus: " + parsed.size() + " products");
        queryProducts();
        return true;
    }

    public List<QueryProductDetailsParams.Product> getProducts() {
        synchronized (products) {
            // A copy is returned so the caller can iterate over it without holding the lock.
            return new ArrayList<>(products);
        }
    }

    private void queryProducts() {
        List<QueryProductDetailsParams.Product> list = getProducts();
        // This returns quietly before initIAP, while the client is not ready, or when there are no
        // products. The setup callback and configSkus both call it, so whichever runs last with a
        // ready client issues the query.
        if (billingClient == null || !billingClient.isReady() || list.isEmpty()) return;
        // The product details are only logged, not kept.
        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(list).build(),
                (result, details) -> TLog.i(TAG, "product details: " + result.getResponseCode() + ", " + details.size()));
    }

    /**
     * Play Billing reports through its own listener; a result here is only logged.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        TLog.d(TAG, "handleActivityResult: " + requestCode + ", " + resultCode);
        // Always returns false, telling the caller the result was not consumed here.
        return false;
    }

    /**
     * The Cocos2d-x side; the engine's native calls are not made from here.
     */
    public void initNativeEnv() {
        TLog.d(TAG, "initNativeEnv: store = " + platformCode + ", debug = " + debugMode);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        IabResult result = new IabResult(billingResult.getResponseCode(), billingResult.getDebugMessage());
        // A non-OK response, such as a user cancel, or a null purchase list goes only to the
        // Android listener; the game is not told of failures.
        if (!result.isSuccess() || purchases == null) {
            if (androidIapListener != null) androidIapListener.onPurchaseFailed(result);
            return;
        }
        for (Purchase purchase : purchases) {
            // A purchase that fails verification, including when no public key is set, is skipped
            // without any failure callback. The other purchases in the same batch are still
            // handled.
            if (!verify(purchase.getOriginalJson(), purchase.getSignature())) {
                TLog.e(TAG, "purchase signature does not verify: " + purchase.getProducts());
                continue;
            }
            // One purchase may cover several products, and each product is reported to both
            // listeners.
            for (String productId : purchase.getProducts()) {
                if (androidIapListener != null) androidIapListener.onPurchased(productId);
                if (unityMessageListener != null) {
                    unityMessageListener.sendMessage(AdsManager.getInstance().getGameObjName(), "OnPurchased", productId);
                }
            }
        }
    }

    private boolean verify(String data, String signature) {
        try {
            // The key is the Base64 form of an X.509 public key and is decoded on every call. A
            // null or malformed key throws here and counts as not verified.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            // Checks a SHA1withRSA signature over the UTF-8 bytes of the purchase's original JSON
            // against its Base64-decoded signature.
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(data.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
