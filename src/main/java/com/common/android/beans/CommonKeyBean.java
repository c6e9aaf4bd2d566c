/*
 * Gson-mapped ad close-button settings. The close delays and on/off switches are kept as strings
 * with "-1" or "false" defaults. A list of entries, one per device type, is matched against the
 * current device. getAdCloseBtn picks the entry whose deviceType equals "tablet" or "phone", as
 * decided by AppUtils.isTablet. The alpha and size getters return that entry's value, or -1 when
 * none matches.
 */
package com.common.android.beans;

import android.content.Context;

import com.common.android.utils.AppUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

//used for aliyun remote config common keys
public class CommonKeyBean {

        @SerializedName("show_close_button_delay")
        public String videoDelayTime = "-1";

        @SerializedName("interstitial_close_button_delay") public String interstitialDelayTime = "-1";

        @SerializedName("show_fake_close_btn") public String showFakeCloseBtn = "false";

        @SerializedName("show_countdown_timer") public String showCountDownTimer = "false";

        /**
         * close button settings, one entry per device type ("phone" or "tablet")
         * */
        @SerializedName("ads_close_btn") public List<AdCloseBtnBean> adsCloseBtns = new ArrayList<>();

        public AdCloseBtnBean getAdCloseBtn(Context context){
                // Handles both a null list and an empty one, returning null before the context is
                // consulted.
                if(adsCloseBtns == null || adsCloseBtns.isEmpty()){
                        return null;
                }
                String deviceType = AppUtils.isTablet(context)?"tablet":"phone";
                // Null elements are skipped and the first match wins, so a later entry for the
                // same device type is never used.
                for(int i = 0; i < adsCloseBtns.size(); i++){
                        AdCloseBtnBean btnBean = adsCloseBtns.get(i);
                        if(btnBean != null){
                                if(deviceType.equals(btnBean.deviceType)){
                                        return btnBean;
                                }
                        }
                }
                return null;
        }

        public float getAdCloseBtnAlpha(Context context){
                // Each call runs the lookup again, including the tablet check; -1f is returned
                // when no entry matched.
                AdCloseBtnBean btnBean = getAdCloseBtn(context);
                if(btnBean != null){
                        return btnBean.btnAlpha;
                }
                return -1f;
        }

        public int getAdCloseBtnSize(Context context){
                // As with alpha, -1 means no entry was found for this device type.
                AdCloseBtnBean btnBean = getAdCloseBtn(context);
                if(btnBean != null){
                        return btnBean.btnSize;
                }
                return -1;
        }

}
