/*
 * Replacement for PRDownloader (not served here): download(url, dir, file).build().start(listener)
 * really downloads the URL into dir/file on a worker thread and reports on the main looper.
 */
package com.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PRDownloader {

    public static DownloadRequest download(String url, String dirPath, String fileName) {
        return new DownloadRequest(url, new File(dirPath, fileName));
    }

    public static class DownloadRequest {
        private final String url;
        private final File file;

        DownloadRequest(String url, File file) {
            this.url = url;
            this.file = file;
        }

        public DownloadRequest build() {
            return this;
        }

        /**
         * start returns nothing here, while PRDownloader's start returns the download id.
         */
        public void start(final OnDownloadListener listener) {
            final Handler main = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                File part = new File(file.getPath() + ".part");
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    int code = connection.getResponseCode();
                    if (code / 100 != 2) throw new java.io.IOException("HTTP " + code);
                    file.getParentFile().mkdirs();
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                    }
                    if (!part.renameTo(file)) throw new java.io.IOException("can not write " + file);
                    main.post(listener::onDownloadComplete);
                } catch (Exception e) {
                    part.delete();
                    main.post(() -> listener.onError(new Error(e.toString())));
                }
            }, "download").start();
        }
    }
}
