/*
 * Plain mutable record defaulting to an empty path, READY, not downloaded and zero progress;
 * AudioCacheMap guards it with its lock, and copy() gives merges independent items.
 */
package com.obderio.chansons2019;

/**
 * One cached track: the path of its file, its status, whether its download finished, and how far
 * it has played, in seconds.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public Status status = Status.READY;
    public boolean downloaded;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.path = path;
        item.status = status;
        item.downloaded = downloaded;
        item.progress = progress;
        return item;
    }
}
