/*
 * Makes sure the images of the games in the saved more-games JSON are in the local cache, then
 * tells the game the JSON is ready. download parses the saved value, collects each distinct image
 * URL whose cache file is missing, and fetches those with PRDownloader. A shared counter triggers
 * finished once the last fetch ends. finished saves a remote config as the last good one only when
 * no fetch failed, and sends the JSON to Unity either way.
 */
package com.common.android.moregame;

import android.content.Context;
import android.text.TextUtils;

import com.common.android.ads.AdsManager;
import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.base.BaseInternalManager;
import com.common.android.utils.AppUtils;
import com.common.android.utils.TLog;
import com.downloader.Error;
import com.downloader.OnDownloadListener;
import com.downloader.PRDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * More games: reads the saved "more_games" JSON and keeps each game's image in the cache path of
 * its URL. A remote config is saved as LastMoreGameJson once its images are in.
 */
public class MoreGames {
    private static final String TAG = "MoreGames";
    public static final int TYPE_LOCAL = 1;
    public static final int TYPE_REMOTE = 2;
    private static MoreGames instance;
    private final Context context;
    private final int storeCode;
    private UnityMessageListener unityMessageListener;

    private MoreGames(Context context, int storeCode) {
        this.context = context.getApplicationContext();
        this.storeCode = storeCode;
    }

    /**
     * The context and store code are used only when the instance is first created; later calls
     * return that instance unchanged.
     */
    public static synchronized MoreGames getInstance(Context context, int storeCode) {
        if (instance == null) {
            instance = new MoreGames(context, storeCode);
        }
        return instance;
    }

    public static MoreGames getInstance(Context context) {
        return getInstance(context, AppUtils.getStoreCode(context));
    }

    public void setUnityMessageListener(UnityMessageListener listener) {
        this.unityMessageListener = listener;
    }

    /**
     * type 1: the local config, 2: the remote one.
     */
    public void download(final int type) {
        // Both types read the same saved value; the type only decides, in finished, whether the
        // JSON is saved again as the last good config.
        final String json = BaseInternalManager.getLocalValue("more_games");
        MoreGameBean bean = TextUtils.isEmpty(json) ? null : AppUtils.fromJson(json, MoreGameBean.class);
        if (bean == null || bean.games == null) {
            TLog.e(TAG, "more games json refused: " + json);
            return;
        }
        final List<String> urls = new ArrayList<>();
        for (MoreGameBean.Game game : bean.games) {
            String path = game == null ? null : AppUtils.getCachedFilePathByUrl(context, game.image);
            // A URL is fetched only when its cache file is missing and it is not already queued,
            // so two games sharing an image fetch it once. A null game, or one whose path comes
            // back null, is skipped.
            if (path != null && !new File(path).exists() && !urls.contains(game.image)) {
                urls.add(game.image);
            }
        }
        TLog.d(TAG, "store " + storeCode + ": " + bean.games.size() + " games, " + urls.size() + " images to fetch");
        // One-element arrays let the download callbacks change the remaining count and the failure
        // flag.
        final int[] left = {urls.size()};
        final boolean[] failed = {false};
        if (urls.isEmpty()) {
            // With nothing to fetch, finished runs at once and the loop below does nothing.
            finished(type, json, false);
        }
        for (final String url : urls) {
            File file = new File(AppUtils.getCachedFilePathByUrl(context, url));
            PRDownloader.download(url, file.getParent(), file.getName()).build().start(new OnDownloadListener() {
                @Override
                public void onDownloadComplete() {
                    // The callback that brings the count to zero calls finished. With 3 URLs the
                    // count goes 2, 1, 0, and only the third callback calls it, passing on any
                    // earlier failure.
                    if (--left[0] == 0) finished(type, json, failed[0]);
                }

                @Override
                public void onError(Error error) {
                    TLog.e(TAG, "download failed: " + url + ", " + error.getServerErrorMessage());
                    failed[0] = true;
                    // An error still counts down, so finished runs even when downloads fail, and
                    // from this path it always gets failed as true.
                    if (--left[0] == 0) finished(type, json, true);
                }
            });
        }
    }

    private void finished(int type, String json, boolean failed) {
        // A local config, or a run where any image failed, is not saved as LastMoreGameJson; the
        // game is told in every case.
        if (type == TYPE_REMOTE && !failed) {
            BaseInternalManager.saveLocalValue("LastMoreGameJson", json);
        }
        TLog.d(TAG, "more games ready" + (failed ? " (some images missing)" : ""));
        if (unityMessageListener != null) {
            unityMessageListener.sendMessage(AdsManager.getInstance().getGameObjName(), "OnMoreGamesLoaded", json);
        }
    }
}
