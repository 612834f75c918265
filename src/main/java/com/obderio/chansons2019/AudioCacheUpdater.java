/*
 * Handles only SET_DOWNLOADED intents on its worker thread, and other actions get no reply. It
 * picks a map, sets the item's path, downloaded flag and DOWNLOADED status in that order, writes
 * the whole map to the named file and broadcasts the outcome with the request's extras. A map read
 * from the file here is not registered with AudioCacheService.
 */
package com.obderio.chansons2019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file that it was started for: the file's registered
 * map, else the file as read, else a new map, gets KEY downloaded at PATH and is written to that
 * file. Replies SAVED, ERROR or CANCELLED with the request's extras (KEY, PATH, AUTOPLAY...).
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.obderio.chansons2019.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_SAVED = "com.obderio.chansons2019.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.obderio.chansons2019.AudioCacheUpdater.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.obderio.chansons2019.AudioCacheUpdater.broadcast.ERROR";

    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Started with startForegroundService, so it must enter the foreground.
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            String fileName = intent.getStringExtra("com.obderio.chansons2019.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.obderio.chansons2019.extra.KEY");
            String path = intent.getStringExtra("com.obderio.chansons2019.extra.PATH");
            // ERROR is the default, so an IOException from either loading or saving still produces
            // a reply.
            String reply = BROADCAST_ERROR;
            try {
                AudioCacheMap map = AudioCacheService.getMap(fileName);
                // With no registered map the file is read; a missing file gives an empty map, so
                // the first download recorded creates the file.
                if (map == null) {
                    try {
                        map = AudioCacheMap.load(this, fileName);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                // setPath runs first so a different former path has its file deleted; setStatus
                // runs last, so statusCallback fires only once path and flag are set.
                map.setPath(key, path);
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.save(this, fileName);
                // Cancellation is read after the save, so CANCELLED still means the file was
                // written.
                reply = cancelled ? BROADCAST_CANCELLED : BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
            broadcastManager.sendBroadcast(new Intent(reply).addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtras(intent));
        }
    }
}
