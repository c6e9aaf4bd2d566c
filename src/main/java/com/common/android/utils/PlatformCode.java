/*
 * Maps the store code that AppUtils.getStoreCode reads from the context to a short store name and
 * to the store app's package, and sorts codes into China stores by range. Each lookup reads the
 * code again, and a code outside the seven constants gives an empty string, not null.
 */
package com.common.android.utils;

import android.content.Context;

/**
 * Store codes of the manifest's PlatformCode meta-data, with each store's name and market package.
 * Codes 40 and above are China stores; 45 has two market packages written "a|b".
 */
public class PlatformCode {
    public static final int GOOGLEPLAY = 32;
    public static final int AMAZON = 33;
    public static final int HUAWEI = 40;
    public static final int XIAOMI = 41;
    public static final int VIVO = 43;
    public static final int TENCENT = 44;
    public static final int OPPO = 45;

    public static int getStoreCode(Context context) {
        return AppUtils.getStoreCode(context);
    }

    public static boolean isChinaStore(int storeCode) {
        // A plain range check, so an unlisted code of 40 or more, such as 42, also counts as a
        // China store, while 32 and 33 do not.
        return storeCode >= HUAWEI;
    }

    public static String getAppStoreName(Context context) {
        switch (getStoreCode(context)) {
            case GOOGLEPLAY: return "gp";
            case AMAZON: return "amazon";
            case HUAWEI: return "huawei";
            case XIAOMI: return "xiaomi";
            case VIVO: return "vivo";
            case TENCENT: return "tencent";
            case OPPO: return "oppo";
            default: return "";
        }
    }

    public static String getAppStorePkgName(Context context) {
        switch (getStoreCode(context)) {
            case GOOGLEPLAY: return "com.android.vending";
            case AMAZON: return "com.amazon.venezia";
            case HUAWEI: return "com.huawei.appmarket";
            case XIAOMI: return "com.xiaomi.market";
            case VIVO: return "com.bbk.appstore";
            case TENCENT: return "com.tencent.android.qqdownloader";
            case OPPO: return "com.heytap.market|com.oppo.market";
            default: return "";
        }
    }
}
