package com.common.android.base.callback;

/**
 * A callback interface that ad adapters use to communicate with the SDK.
 */
public interface MkAdAdapterCallback {

    /**
     * Called before the adapter begins a load request.
     */
    void onAdapterAdBeforeToLoad();

    void onAdapterAdLoaded();

    void onAdapterAdOpened();

    void onAdapterAdClicked();

    void onAdapterAdClosed();

    /**
     * The log text describes the load failure.
     */
    void onAdapterAdFailedToLoad(String log);


}
