/*
 * Runs on the IntentService worker thread, one request at a time: it reads a cache file into a
 * fresh AudioCacheMap, passes the map to AudioCacheService.registerMap unless the service was
 * destroyed meanwhile, and answers with a local broadcast. The request's extras are copied onto
 * the reply so the receiver can match the answer to what it asked for.
 */
package com.obderio.chansons2019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private cache file EXTRA_FILENAME into a new map and registers it with
 * AudioCacheService before replying LOADED; else FILE_NOT_FOUND, ERROR or CANCELLED. Each reply
 * carries the request's extras, so EXTRA_FILENAME and the MERGE_AND_DELETE flag go back.
 */
public class AudioCacheLoader extends IntentService {

    static final String BROADCAST_LOADED = "com.obderio.chansons2019.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.obderio.chansons2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_CANCELLED = "com.obderio.chansons2019.AudioCacheLoader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.obderio.chansons2019.AudioCacheLoader.broadcast.ERROR";

    /**
     * Set on the main thread by onDestroy and read on the worker, hence volatile; nothing here
     * clears it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String reply;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, fileName);
            // Checked only after the whole file is read, so a load that finishes after destruction
            // is dropped instead of registered.
            if (cancelled) {
                reply = BROADCAST_CANCELLED;
            } else {
                AudioCacheService.registerMap(fileName, map);
                reply = BROADCAST_LOADED;
            }
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException one, since FileNotFoundException is a
            // subclass of it.
            reply = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            reply = BROADCAST_ERROR;
        }
        broadcastManager.sendBroadcast(new Intent(reply).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
