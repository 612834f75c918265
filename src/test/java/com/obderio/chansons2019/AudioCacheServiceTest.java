/*
 * Robolectric tests of AudioCacheService's cache map: each test starts the service through Host,
 * drives it by direct calls or by start intents, and waits on the local broadcasts that Host
 * keeps. Map files are written with AudioCacheMap.save and read back with AudioCacheMap.load to
 * check what the service loaded, merged or saved. tearDown destroys the services and unregisters
 * the receiver, because the LocalBroadcastManager instance outlives each test.
 */
package com.obderio.chansons2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String URL = "https://example.org/a.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() {
        // Only these four actions are kept, so await can wait for nothing else; every test begins
        // with a service already started by ACTION_START.
        host = new Host(AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_SAVED
                , AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_STATUS_CHANGED);
        Intent start = new Intent(app, AudioCacheService.class).setAction(AudioCacheService.ACTION_START);
        service = host.start(start);
    }

    /**
     * Writes a map file in which each key is downloaded and points at /music/ plus the file name;
     * for example, saveFile("c2", URL) maps URL to "/music/c2".
     */
    private void saveFile(String fileName, String... keys) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        for (String key : keys) {
            map.setPath(key, "/music/" + fileName);
            map.setDownloaded(key, true);
        }
        map.save(app, fileName);
    }

    private Intent intent(String action, String fileName) {
        return new Intent(app, AudioCacheService.class).setAction(action)
                .putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void startAndBindGiveTheService() {
        Intent bind = new Intent(app, AudioCacheService.class);
        // The binder hands back the same instance the host started, so bound clients and start
        // intents reach one object; starting also created the audio_cache notification channel.
        assertSame(service, ((ServiceBinder<?>) service.onBind(bind)).getService());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("audio_cache"));
    }

    @Test
    public void switchLoadsTheFileAndLoadCacheReloadsIt() throws IOException {
        saveFile("c2", URL);
        service.switchToFile("c2", true);
        // switchToFile loads asynchronously, so the items can be read only after the loaded
        // broadcast, which names the file.
        assertEquals("c2", host.await(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(service.isItemCached(URL));
        assertEquals("/music/c2", service.getItemPath(URL));

        // A reload adds the file's items; the current map's item wins where both have one.
        service.setItemProgress(URL, 5);
        // The file now gains a second item while the in-memory URL item has progress 5; the empty
        // file name below reloads the current file, and the URL item must keep progress 5.
        saveFile("c2", URL, "https://example.org/b.mp3");
        host.start(intent(AudioCacheService.ACTION_LOAD_CACHE, ""));
        host.await(AudioCacheService.BROADCAST_LOADED);
        assertTrue(service.isItemCached("https://example.org/b.mp3"));
        assertEquals(5, service.getItem(URL).progress);

        // Loading another file switches to it, without the items of the file left.
        saveFile("c2-next", "https://example.org/c.mp3");
        host.start(intent(AudioCacheService.ACTION_LOAD_CACHE, "c2-next"));
        assertEquals("c2-next", host.await(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertEquals("c2-next", service.currentFileName);
        assertTrue(service.isItemCached("https://example.org/c.mp3"));
        assertFalse(service.hasItem(URL));
    }

    @Test
    public void switchToAMissingFileIsAnError() {
        // No file named missing exists, so the load ends in an error broadcast and the map stays
        // empty.
        service.switchToFile("missing", true);
        host.await(AudioCacheService.BROADCAST_ERROR);
        assertFalse(service.hasItem(URL));
    }

    @Test
    public void saveCacheWritesTheMapOnlyIfChanged() throws IOException {
        // Setting a status marks the map as changed and broadcasts the change; awaiting the
        // broadcast also removes it, so later awaits see only new broadcasts.
        service.setItemStatus(URL, CacheItem.Status.QUEUED);
        host.await(AudioCacheService.BROADCAST_STATUS_CHANGED);
        host.start(intent(AudioCacheService.ACTION_SAVE_CACHE, "c3").putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        assertEquals("c3", host.await(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertEquals(CacheItem.Status.QUEUED, AudioCacheMap.load(app, "c3").getItem(URL).status);

        // Nothing changed since the save, so this second request leaves no further service start
        // pending.
        host.start(intent(AudioCacheService.ACTION_SAVE_CACHE, "c3").putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void itemCallsReachTheCurrentMap() {
        // An unknown URL reads as an empty path and as a READY item, not as null.
        assertEquals("", service.getItemPath(URL));
        assertEquals(CacheItem.Status.READY, service.getItem(URL).status);
        service.setItemStatus(URL, CacheItem.Status.ERROR);
        Intent changed = host.await(AudioCacheService.BROADCAST_STATUS_CHANGED);
        assertEquals("ERROR", changed.getStringExtra(AudioCacheService.EXTRA_STATUS_KEY));
        // The status broadcast carries the status name and, under the FILE extra, the item's URL.
        assertEquals(URL, changed.getStringExtra("com.obderio.chansons2019.extra.FILE"));
        service.setItemProgress(URL, 42);
        service.setItemDownloaded(URL, true);
        assertTrue(service.hasItem(URL));
        assertTrue(service.isItemCached(URL));
        assertEquals(42, service.getItem(URL).progress);
    }

    @Test
    public void mergeLoadFoldsTheOtherFileInAndDeletesIt() throws IOException {
        service.setItemDownloaded(URL, true);
        saveFile("other", "https://example.org/b.mp3");
        // The loader runs as its own service; while the test awaits, Host also starts whatever
        // services the loader starts in turn.
        host.start(new Intent(app, AudioCacheLoader.class).putExtra(AudioCacheService.EXTRA_FILENAME, "other")
                .putExtra("com.obderio.chansons2019.extra.MERGE_AND_DELETE", true));
        host.await(AudioCacheService.BROADCAST_LOADED);
        assertTrue(service.isItemCached(URL));
        assertTrue(service.isItemCached("https://example.org/b.mp3"));
        assertTrue(AudioCacheService.isFileNotFound(app, "other"));
        // The file can still exist when the loaded broadcast arrives, so the test polls until it
        // is gone.
        host.runUntil(() -> !app.getFileStreamPath("other").exists());
    }
}
