/*
 * Callback for a completed manual restore, given the restored user id.
 */
package com.common.android.datasync;

public interface ManualRestoreListener {
    void onManualRestoreCompleted(String userID);
}
