/*
 * Holds per-track cache state in a HashMap guarded by the map's own monitor, stores it as a binary
 * private file, and runs side effects outside that monitor. Mutators create a missing item through
 * item(), so setting any field of an unknown key adds it, while readers never add one. setStatus
 * notifies statusCallback, and setPath schedules deletion of a replaced file on an AsyncTask that
 * reports to deleteListener.
 */
package com.obderio.chansons2019;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cached items of one cache file, by key (the track's URL). The items are guarded by the
 * map's lock, since AudioCacheSaver writes a map on its worker thread while the service changes
 * it; the callbacks are called outside the lock.
 */
public class AudioCacheMap {

    public interface DeleteResultListener {
        void onDeleteResult(String url, String path, boolean success);
    }

    static final AudioCacheMap emptyMap = new AudioCacheMap(null);

    /**
     * Both listeners are volatile and read once into a local before use, so another thread can
     * swap or clear them without taking the lock.
     */
    volatile DeleteResultListener deleteListener;
    volatile CacheStatusListener.CacheStatusCallback statusCallback;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteResultListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The item for key, made if absent; the caller holds the lock, or has the map to itself.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        // Read once, so a change to statusCallback between the null test and the call cannot lead
        // to a call on null; the callback runs with this map's lock released.
        CacheStatusListener.CacheStatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(String key, int seconds) {
        item(key).progress = seconds;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    /**
     * An existing file at the item's former path is deleted, and deleteListener told.
     */
    public void setPath(final String key, String path) {
        final String oldPath;
        synchronized (this) {
            CacheItem item = item(key);
            oldPath = item.path;
            item.path = path;
        }
        // A delete happens only when there was a former path, it differs from the new one and a
        // file is there; e.g. moving from "/c/a.mp3" to "/c/b.mp3" deletes a.mp3, while setting
        // the same path again deletes nothing.
        if (oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
            // FileDeleteTask deletes on a background thread and calls onResult on the main thread,
            // so deleteListener hears about it after this method has returned.
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onResult(boolean success) {
                    DeleteResultListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleteResult(key, oldPath, success);
                    }
                }
            }).execute(oldPath);
        }
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isItemCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized String getItemPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A present item is returned itself, not a copy; an absent key gets a new item that is not
        // stored.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The folder for audio files, in the app's cache folder (java.io.tmpdir on Android).
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * A new path in getDirectory() where no file is yet, with the extension of the URL's file.
     */
    public String createTempPath(String url) {
        String name = url.replaceFirst("[?#].*", "");
        int dot = name.lastIndexOf('.');
        String extension = dot > name.lastIndexOf('/') ? name.substring(dot) : "";
        File file;
        do {
            file = new File(getDirectory(), UUID.randomUUID() + extension);
        } while (file.exists());
        return file.getPath();
    }

    /**
     * Afterwards this map holds the items of both maps; other's item wins for a key that both
     * have.
     */
    public void mergeInto(AudioCacheMap other) {
        // Copies are taken under other's lock and added under this one, so the two locks are never
        // held together, and later changes to other's items do not reach this map.
        Map<String, CacheItem> copies = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    /**
     * Writes the items to the app's private file fileName.
     */
    public synchronized void save(Context context, String fileName) throws IOException {
        // The lock is held for the whole write, so the file is one consistent snapshot; writeUTF
        // throws UTFDataFormatException, an IOException, for a string over 65535 encoded bytes.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            // Layout: item count, then per item key, path and status name as modified UTF-8,
            // downloaded as one byte and progress as four bytes; load reads exactly this order.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeUTF(item.status.name());
                out.writeBoolean(item.downloaded);
                out.writeInt(item.progress);
            }
        }
    }

    /**
     * Reads a map that save wrote; a missing file throws FileNotFoundException.
     */
    public static AudioCacheMap load(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(fileName)))) {
            for (int count = in.readInt(); count > 0; count--) {
                // A key repeated in the file reuses its item, so the last record wins.
                CacheItem item = map.item(in.readUTF());
                item.path = in.readUTF();
                // valueOf needs a current Status constant name, so renaming or removing a constant
                // makes older files throw IllegalArgumentException, which is not an IOException.
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                item.progress = in.readInt();
            }
        }
        return map;
    }
}
