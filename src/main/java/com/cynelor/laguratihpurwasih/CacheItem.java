package com.cynelor.laguratihpurwasih;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the download cache: the state of its url, the name of its file in the cache
 * folder, whether the download completed, and the playback position kept for it.
 */
class CacheItem {
    enum CacheItemState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    private static final CacheItem EMPTY = new CacheItem();

    CacheItemState state = CacheItemState.NONE;
    String filename = "";
    boolean archived;
    int progress;
    boolean completed;
    int position;

    /**
     * The shared stand-in for a url the cache has no entry for. It is only read.
     */
    static CacheItem empty() {
        return EMPTY;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("state", state.name()).put("filename", filename).put("archived", archived)
                .put("progress", progress).put("completed", completed).put("position", position);
    }

    /**
     * valueOf throws IllegalArgumentException for a state name that is not a constant.
     */
    static CacheItem fromJson(JSONObject json) {
        CacheItem item = new CacheItem();
        item.state = CacheItemState.valueOf(json.optString("state", CacheItemState.NONE.name()));
        item.filename = json.optString("filename", "");
        item.archived = json.optBoolean("archived");
        item.progress = json.optInt("progress");
        item.completed = json.optBoolean("completed");
        item.position = json.optInt("position");
        return item;
    }
}
