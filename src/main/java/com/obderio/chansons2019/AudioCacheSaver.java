/*
 * On the worker thread, it looks up the map that AudioCacheService holds under the requested file
 * name, writes it with AudioCacheMap.save, and answers with a local broadcast that copies the
 * request's extras. The service enters the foreground as soon as it is created.
 */
package com.obderio.chansons2019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under EXTRA_FILENAME to that private file.
 * Replies SAVED, ERROR (no map, or the write failed) or CANCELLED, each with EXTRA_FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    static final String BROADCAST_SAVED = "com.obderio.chansons2019.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.obderio.chansons2019.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.obderio.chansons2019.AudioCacheSaver.broadcast.ERROR";

    /**
     * Set in onDestroy on the main thread and read on the worker, hence volatile.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Started with startForegroundService, so it must enter the foreground.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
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
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        // ERROR is the default, so a missing map and a failed save both end there without separate
        // branches.
        String reply = BROADCAST_ERROR;
        if (map != null) {
            try {
                map.save(this, fileName);
                // Cancellation is read after the write, so CANCELLED still means the file was
                // fully written; only the reply differs.
                reply = cancelled ? BROADCAST_CANCELLED : BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcastManager.sendBroadcast(new Intent(reply).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
