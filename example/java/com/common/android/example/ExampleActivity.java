/*
 * Launcher activity of the example app: on create it starts MkSDK once, hooks a listener that logs
 * the user data synced from the backup, runs preProcess, then fills a vertical layout with one
 * button per ad action. The button order is fixed, because ExampleRunner clicks the buttons by
 * child index: show banner is at 0 and the list activity is at 5.
 */
package com.common.android.example;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import com.common.android.ads.AdsManager;
import com.common.android.utils.MkSDK;
import com.common.android.utils.TLog;

/**
 * The example's launcher activity: starts the SDK as an app does and offers a button for each ad
 * type.
 */
public class ExampleActivity extends com.common.android.utils.BaseActivity {
    static final String TAG = "Example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialise only once per process, so a second create, such as after rotation, reuses the
        // running SDK.
        if (!MkSDK.checkSDKInited()) {
            MkSDK.init(new MkSDK.Builder(this).setApplication(getApplication()).needDataSync(true));
        }
        MkSDK.getInstance().setAndroidDataSyncListener(data -> TLog.i(TAG, "user data synced: '" + data + "'"));
        MkSDK.getInstance().preProcess(this);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.VERTICAL);
        addButton(buttons, "Show banner", () -> AdsManager.getInstance().showAd(AdsManager.AD_BANNER));
        addButton(buttons, "Remove banner", () -> AdsManager.getInstance().removeAd(AdsManager.AD_BANNER));
        addButton(buttons, "Show interstitial", () -> AdsManager.getInstance().showAd(AdsManager.AD_INTERSTITIAL));
        addButton(buttons, "Show house interstitial", () -> AdsManager.getInstance().showAd(AdsManager.AD_HOUSE_INTERSITIAL));
        addButton(buttons, "Show rewarded", () -> AdsManager.getInstance().showAd(AdsManager.AD_REWARDED));
        addButton(buttons, "Rect ads in a list", () -> startActivity(new Intent(this, ExampleListActivity.class)));
        setContentView(buttons);
    }

    /**
     * The click runs action first and then logs the button text with done, so the log line always
     * follows the ad call.
     */
    private void addButton(LinearLayout parent, String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(v -> {
            action.run();
            TLog.i(TAG, text + ": done");
        });
        parent.addView(button);
    }
}
