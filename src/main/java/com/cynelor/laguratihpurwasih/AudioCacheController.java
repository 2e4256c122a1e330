/*
 * Declares a download cache's operations, each keyed by an item's url: looking up entries and file
 * paths, recording progress, state and completion, and starting downloads or deletes.
 */
package com.cynelor.laguratihpurwasih;

/**
 * What a download cache offers its clients.
 */
interface AudioCacheController {
    CacheItem getItem(String url);

    String getItemPath(String url);

    boolean hasItem(String url);

    boolean isItemAvailable(String url);

    void setItemProgress(String url, int progress);

    void setItemState(String url, CacheItem.CacheItemState state);

    void setItemCompleted(String url, boolean isCompleted);

    boolean downloadItem(String url);

    boolean deleteItem(String url);
}
