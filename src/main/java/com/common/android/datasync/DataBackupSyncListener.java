/*
 * Callback run once a backup sync has finished; it receives no result.
 */
package com.common.android.datasync;

public interface DataBackupSyncListener {
    void onSyncFinished();
}
