package com.cynelor.laguratihpurwasih;

/**
 * Told of every state change of a cache entry.
 */
interface AudioCacheStatusListener {
    void onStatusChanged(String url, CacheItem.CacheItemState state);
}
