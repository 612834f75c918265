/*
 * Robolectric tests of AudioCacheService downloads, run against a local JDK HttpServer on a free
 * port. The server answers every path with the same 20000-byte body typed audio/mpeg, except paths
 * starting with /missing (404, no body) and /page (typed text/html). Each test starts a download
 * by intent or by direct call and waits through Host for the in-progress, downloaded,
 * already-in-cache, error or deleted broadcast, then checks the item in the map and the file on
 * disk.
 */
package com.obderio.chansons2019;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private static final byte[] AUDIO = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // One nonzero byte lets the byte comparison tell a correct copy apart from a zero-filled
        // file of the right length.
        AUDIO[12345] = 7;
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean found = !path.startsWith("/missing");
            // Paths under /page get an HTML type even though they end in .mp3, so rejecting them
            // depends on the content type and not on the name.
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of -1 sends the 404 with no body; a 200 declares the full 20000-byte
            // length.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? AUDIO.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(AUDIO);
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // DELETED is kept too, because both overwrite and delete report the path they removed.
        host = new Host(AudioCacheService.BROADCAST_DOWNLOAD_IN_PROGRESS, AudioCacheService.BROADCAST_DOWNLOADED
                , AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_ERROR
                , AudioCacheService.BROADCAST_DELETED);
        service = host.start(new Intent(app, AudioCacheService.class).setAction(AudioCacheService.ACTION_START));
    }

    @After
    public void tearDown() {
        host.stop();
        server.stop(0);
    }

    private Intent download(String url) {
        return new Intent(app, AudioCacheService.class).setAction(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url);
    }

    @Test
    public void downloadCachesTheFileAndSendsAutoplay() throws IOException {
        String url = base + "/song.mp3";
        // The service sends this PendingIntent when the download finishes, and the test finds its
        // action among the app's broadcasts.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        host.start(download(url).putExtra("com.obderio.chansons2019.extra.AUTOPLAY", true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay));
        host.await(AudioCacheService.BROADCAST_DOWNLOAD_IN_PROGRESS);
        String path = host.await(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH);

        assertTrue(service.isItemCached(url));
        assertEquals(path, service.getItemPath(url));
        assertTrue(path.endsWith(".mp3"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A second download of a cached URL fetches nothing; it answers with the stored path and
        // leaves the foreground state.
        host.start(download(url));
        assertEquals(path, host.await(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedTypeHttpErrorAndNoNetworkKeepNoFile() {
        // Both the HTML-typed page and the 404 must end in ERROR with no file at the item's path
        // and no cached flag.
        for (String url : new String[] {base + "/page.mp3", base + "/missing.mp3"}) {
            host.start(download(url));
            host.await(AudioCacheService.BROADCAST_ERROR);
            assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
            assertFalse(new File(service.getItemPath(url)).exists());
            assertFalse(service.isItemCached(url));
        }
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, download returns false and leaves the foreground state.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.download(base + "/song.mp3", false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws IOException {
        String url = base + "/other.mp3";
        // The download starts while c5-first is current and finishes after the switch, so its
        // result must go into c5-first's saved file rather than into the new current map.
        service.switchToFile("c5-first", true);
        assertTrue(service.startDownload(url));
        service.switchToFile("c5-second", true);
        String path = host.await(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH);

        AudioCacheMap first = AudioCacheMap.load(app, "c5-first");
        assertTrue(first.isItemCached(url));
        assertEquals(path, first.getItemPath(url));
        assertFalse(service.hasItem(url));
    }

    @Test
    public void deleteRemovesTheFileAndOverwriteReplacesIt() {
        String url = base + "/delete.mp3";
        host.start(download(url));
        String path = host.await(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH);

        // OVERWRITE first deletes the cached file, reporting its old path, and then downloads to a
        // new path.
        host.start(download(url).putExtra("com.obderio.chansons2019.extra.OVERWRITE", true));
        assertEquals(path, host.await(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        String newPath = host.await(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        assertFalse(new File(path).exists());

        // ACTION_DELETE, given the same URL extra, removes both the file and the item's cached
        // flag.
        host.start(download(url).setAction(AudioCacheService.ACTION_DELETE));
        assertEquals(newPath, host.await(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(new File(newPath).exists());
        assertFalse(service.isItemCached(url));
    }
}
