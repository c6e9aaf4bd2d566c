/*
 * Tests MoreGames downloading the images listed in the more_games JSON from a local HttpServer
 * that is started before each test and stopped after it. The server counts requests and answers a
 * path ending in .png with a four-byte body; any other path gets 404, so a .gif entry forces a
 * failed download. The tests check that images land at AppUtils.getCachedFilePathByUrl, and that a
 * successful remote download writes LastMoreGameJson while a local or failed one does not. They
 * also check that Unity gets OnMoreGamesLoaded with the JSON.
 */
package com.common.android.moregame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.common.android.SdkTestSupport;
import com.common.android.base.BaseInternalManager;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class MoreGamesTest extends SdkTestSupport {
    private HttpServer server;
    /**
     * Counts every request; the first test uses it to show that images already cached are not
     * fetched again.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private String json;

    @Before
    public void serveImages() throws Exception {
        // Port 0 makes the system pick a free port, and url() reads that port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            boolean found = exchange.getRequestURI().getPath().endsWith(".png");
            byte[] body = found ? new byte[]{(byte) 0x89, 'P', 'N', 'G'} : new byte[0];
            // A 404 is sent with length -1, which HttpExchange takes as no body; found files get
            // 200 with 4 bytes.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        json = "{\"games\": [{\"name\": \"A\", \"image\": \"" + url("a.png") + "\"}, {\"name\": \"B\", \"image\": \"" + url("b.png") + "\"}]}";
        // The application is registered with CustomActivityManager for each test and destroyed in
        // stopServer, so the singleton does not carry over.
        CustomActivityManager.getInstance().setApplication(app);
    }

    @After
    public void stopServer() {
        server.stop(0);
        CustomActivityManager.destroy();
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private File cached(String name) {
        return new File(AppUtils.getCachedFilePathByUrl(app, url(name)));
    }

    @Test
    public void downloadKeepsEachImageOnceAndSavesARemoteConfig() throws Exception {
        BaseInternalManager.saveLocalValue("more_games", json);
        // The local download fetches a.png and b.png, two requests. The later remote download
        // finds both cached, so the count stays 2, and only this remote call saves the JSON.
        MoreGames.getInstance(app, 32).download(MoreGames.TYPE_LOCAL);
        assertTrue(waitFor(() -> cached("b.png").exists() && cached("a.png").exists(), 3000));
        run(50);
        assertEquals(4, Files.readAllBytes(cached("a.png").toPath()).length);
        assertNull(BaseInternalManager.getLocalValue("LastMoreGameJson"));

        MoreGames.getInstance(app).download(MoreGames.TYPE_REMOTE);
        run(200);
        assertEquals(2, requests.get());
        assertEquals(json, BaseInternalManager.getLocalValue("LastMoreGameJson"));
    }

    @Test
    public void unityHearsWhenTheGamesAreReady() {
        List<String> messages = new ArrayList<>();
        BaseInternalManager.saveLocalValue("more_games", json);
        MoreGames.getInstance(app, 32).setUnityMessageListener((o, m, msg) -> messages.add(m + " " + msg));
        MoreGames.getInstance(app).download(MoreGames.TYPE_REMOTE);
        assertTrue(waitFor(() -> !messages.isEmpty(), 3000));
        assertEquals("OnMoreGamesLoaded " + json, messages.get(0));
    }

    @Test
    public void aFailedDownloadKeepsTheConfigAndBrokenJsonIsRefused() {
        // The .gif entry gets 404: the stored config must be left unchanged, no LastMoreGameJson
        // written and no file kept for the failed URL.
        String missing = json.replace("b.png", "b.gif");
        BaseInternalManager.saveLocalValue("more_games", missing);
        MoreGames.getInstance(app, 32).download(MoreGames.TYPE_REMOTE);
        assertTrue(waitFor(() -> log("MoreGames").contains("download failed: " + url("b.gif")), 3000));
        run(50);
        assertEquals(missing, BaseInternalManager.getLocalValue("more_games"));
        assertNull(BaseInternalManager.getLocalValue("LastMoreGameJson"));
        assertFalse(new File(AppUtils.getCachedFilePathByUrl(app, url("b.gif"))).exists());

        // A truncated JSON and an empty string are both refused. Splitting the log on the phrase
        // yields one piece more than the number of times it appears.
        BaseInternalManager.saveLocalValue("more_games", "{\"games\": [");
        MoreGames.getInstance(app).download(MoreGames.TYPE_LOCAL);
        BaseInternalManager.saveLocalValue("more_games", "");
        MoreGames.getInstance(app).download(MoreGames.TYPE_LOCAL);
        assertEquals(2, log("MoreGames").split("more games json refused").length - 1);
    }

    @Test
    public void cocos2dxDownloadsThroughTheJni() {
        BaseInternalManager.saveLocalValue("more_games", json);
        // setup comes before getInstance. A TYPE_LOCAL download through the Jni class must leave
        // both images in the cache.
        MoreGamesJni.setup(app, 32);
        MoreGamesJni.getInstance().download(MoreGames.TYPE_LOCAL);
        assertTrue(waitFor(() -> cached("a.png").exists() && cached("b.png").exists(), 3000));
    }
}
