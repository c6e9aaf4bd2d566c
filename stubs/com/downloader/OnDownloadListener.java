/*
 * Replacement for PRDownloader's download listener (the library is not served here).
 */
package com.downloader;

public interface OnDownloadListener {
    void onDownloadComplete();

    void onError(Error error);
}
