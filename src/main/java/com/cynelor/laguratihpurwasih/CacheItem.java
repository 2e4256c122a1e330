package com.cynelor.laguratihpurwasih;

/**
 * One entry of the download cache. SKELETON.
 */
class CacheItem {
    enum CacheItemState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    private static final CacheItem EMPTY = new CacheItem();

    CacheItemState state = CacheItemState.NONE;
    String filename = "";
    boolean archived;
    int progress;
    boolean completed;

    static CacheItem empty() {
        return EMPTY;
    }
}
