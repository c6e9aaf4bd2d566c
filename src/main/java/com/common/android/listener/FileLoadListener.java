/*
 * Reports the result of a file load: the path on success, the exception on failure.
 */
package com.common.android.listener;

public interface FileLoadListener {

    void onFileLoadedSuccess(String path);

    void onFileLoadFailed(Exception exception);
}
