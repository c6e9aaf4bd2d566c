package com.common.android.datasync;

/**
 * Links a Google Play account (MD5) and an app (MD5 of its package) to the user id of its data.
 */
public class GPAccount {
    /**
     * An MD5, as are appPkgName and the ids linked through them; the fields are fixed at
     * construction.
     */
    private final String account;
    private final String userID;
    private final String appPkgName;

    public GPAccount(String account, String userID, String appPkgName) {
        this.account = account;
        this.userID = userID;
        this.appPkgName = appPkgName;
    }

    public String getAccount() {
        return account;
    }

    public String getUserID() {
        return userID;
    }

    public String getAppPkgName() {
        return appPkgName;
    }
}
