package com.cynelor.laguratihpurwasih;

/**
 * The download cache's entries by url. SKELETON.
 */
class AudioCacheMap {
    interface CacheDeleteListener {
        void onDelete(String url, String path, boolean success);
    }

    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    CacheDeleteListener deleteListener;
    AudioCacheStatusListener statusListener;

    AudioCacheMap(CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    CacheItem getItem(String url) { return CacheItem.empty(); }
    CacheItem.CacheItemState getState(String url) { return CacheItem.CacheItemState.NONE; }
    String getPath(String url) { return ""; }
    void setPath(String url, String path) { }
    boolean hasEntry(String url) { return false; }
    boolean isAvailable(String url) { return false; }
    void setProgress(String url, int progress) { }
    void setState(String url, CacheItem.CacheItemState state) { }
    void setCompleted(String url, boolean completed) { }
    void setArchived(String url, boolean archived) { }
    String getDirectory() { return ""; }
    String generateFilename(String url) { return ""; }
    void merge(AudioCacheMap other) { }
}
