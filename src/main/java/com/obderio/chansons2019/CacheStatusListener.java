/*
 * Only nests the callback that AudioCacheMap.setStatus calls.
 */
package com.obderio.chansons2019;

public interface CacheStatusListener {

    interface CacheStatusCallback {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
