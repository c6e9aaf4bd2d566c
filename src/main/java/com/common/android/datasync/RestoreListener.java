package com.common.android.datasync;

public interface RestoreListener {
    /**
     * Called once the data has been restored.
     */
    void onRestoreSuccess();

    /**
     * @param error a JSON {"errorCode": ...} with a DataBackupHelper.ERR_ code, or a reason
     */
    void onRestoreFailed(String error);
}
