/*
 * Abstract activity base that relays framework callbacks to shared singletons. Activity results go
 * to the permission, network and MkSDK handlers, permission results and window focus changes are
 * passed on, and analytics callbacks from app code and ad components become AnalyticsCenter
 * events. On create it registers itself with AppUtils as the banner and rect context, and on
 * destroy it unregisters, so subclasses that override these lifecycle methods must call super to
 * keep the registrations paired.
 */
package com.common.android.utils;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.common.android.ads.listener.AdsAnalyticsListener;
import com.common.android.analyticscenter.AnalyticsCenter;
import com.common.android.listener.AnalyticsListener;
import com.common.android.permission.PermissionHelper;

import java.util.HashMap;

public abstract class BaseActivity extends AppCompatActivity implements AnalyticsListener, AdsAnalyticsListener {

    private static final String TAG = "BaseActivity";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is handed to all three handlers in this order, whatever its request code;
        // nothing is filtered here.
        PermissionHelper.getInstance().checkPermissionsGranted(requestCode, resultCode, data);
        NetworkUtil.getInstance().handleActivityResult(requestCode, resultCode, data);
        MkSDK.getInstance().handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAdsAnalytics(HashMap<String, Object> channelInfo) {
        // Null or empty maps are dropped; otherwise the Category, Action and Label entries are
        // turned into strings and sent with a fixed value of -1.
        if (null != channelInfo && !channelInfo.isEmpty()) {
            String category = channelInfo.get("Category").toString();
            String action = channelInfo.get("Action").toString();
            String label = channelInfo.get("Label").toString();
            AnalyticsCenter.getInstace().sendEvent(category, action, label, -1L);
        }
    }

    /**
     * 上报方法回调
     *
     * @param category 事件类别
     * @param action   事件动作
     */
    @Override
    public void onAnalytics(String category, String action) {
        AnalyticsCenter.getInstace().sendEvent(category, action);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.registerContextForBanner(this);
        AppUtils.registerContextForRect(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUtils.unRegisterContextForBanner(this);
        AppUtils.unRegisterContextForRect(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        TLog.d(TAG, "-----onRequestPermissionsResult-------");
        // super is not called, so grant results reach only PermissionHelper.
        PermissionHelper.getInstance().notifyPermissionsChange(permissions, grantResults);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The focus flag is relayed after the framework has handled the change.
        NetworkUtil.getInstance().handleWindowFocusChanged(hasFocus);
    }


    /**
     * 上报方法回调
     *
     * @param category 事件类型
     * @param action   事件动作
     * @param label    事件标签
     * @param value    事件数值
     */
    @Override
    public void onAnalytics(String category, String action, String label, long value) {
        AnalyticsCenter.getInstace().sendEvent(category, action, label, value);
    }
}
