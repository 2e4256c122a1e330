package com.cynelor.laguratihpurwasih;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache's entries by url. An entry keeps only its file's name; the file lives in the
 * cache folder. The entries are a ConcurrentHashMap because AudioCacheSaver and AudioCacheUpdater
 * read and write maps on their worker threads.
 */
class AudioCacheMap {
    interface CacheDeleteListener {
        void onDelete(String url, String path, boolean success);
    }

    /**
     * Stands for no cache. AudioCacheService replaces it before attaching its listeners.
     */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    /**
     * The cache folder of every map, handed over once by AudioCacheService.onCreate.
     */
    private static volatile File directory;

    private final Map<String, CacheItem> entries = new ConcurrentHashMap<>();

    CacheDeleteListener deleteListener;
    AudioCacheStatusListener statusListener;

    AudioCacheMap(CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    static void setDirectory(File folder) {
        directory = folder;
    }

    private CacheItem find(String url) {
        return url == null ? null : entries.get(url);
    }

    /**
     * The entry for url, added in state NONE when there is none.
     */
    private CacheItem entry(String url) {
        CacheItem item = entries.get(url);
        if (item == null) {
            item = new CacheItem();
            entries.put(url, item);
        }
        return item;
    }

    CacheItem getItem(String url) {
        CacheItem item = find(url);
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.CacheItemState getState(String url) {
        return getItem(url).state;
    }

    /**
     * The path of url's file, "" when it has none. A bare file name, as an entry's filename
     * holds, resolves in the cache folder too.
     */
    String getPath(String url) {
        CacheItem item = find(url);
        String name = item != null ? item.filename : url;
        if (name == null || name.length() <= 0 || (item == null && name.indexOf('/') >= 0)) {
            return "";
        }
        return new File(getDirectory(), name).getPath();
    }

    void setPath(String url, String path) {
        entry(url).filename = new File(path).getName();
    }

    boolean hasEntry(String url) {
        return find(url) != null;
    }

    /**
     * An entry is available once its download has completed.
     */
    boolean isAvailable(String url) {
        return getItem(url).completed;
    }

    void setProgress(String url, int progress) {
        entry(url).progress = progress;
    }

    /**
     * Only a change of state reaches the status listener.
     */
    void setState(String url, CacheItem.CacheItemState state) {
        CacheItem item = entry(url);
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(url, state);
            }
        }
    }

    void setCompleted(String url, boolean completed) {
        entry(url).completed = completed;
    }

    /**
     * Marks an existing entry only.
     */
    void setArchived(String url, boolean archived) {
        CacheItem item = find(url);
        if (item != null) {
            item.archived = archived;
        }
    }

    /**
     * Keeps the playback position of an existing entry only.
     */
    void setPosition(String url, int position) {
        CacheItem item = find(url);
        if (item != null) {
            item.position = position;
        }
    }

    String getDirectory() {
        File folder = directory;
        return folder == null ? "" : folder.getPath();
    }

    /**
     * A path in the cache folder for url's file: its last path segment, made safe for a file name
     * and led by the url's hash, so two urls that end alike get two files.
     */
    String generateFilename(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null) {
            name = "audio";
        }
        name = Integer.toHexString(url.hashCode()) + "_" + name.replaceAll("[^\\w.-]", "_");
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Takes in the other map's entries, which replace this map's, except that an entry whose
     * download completed is not replaced by one whose download did not. When a completed entry
     * gives way to one with another file, its file is deleted and the delete listener told.
     */
    void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> theirs : other.entries.entrySet()) {
            String url = theirs.getKey();
            CacheItem ours = entries.get(url);
            if (ours != null && ours.completed) {
                if (!theirs.getValue().completed) {
                    continue;
                }
                if (!ours.filename.equals(theirs.getValue().filename)) {
                    delete(url, getPath(url));
                }
            }
            entries.put(url, theirs.getValue());
        }
    }

    private void delete(final String url, final String path) {
        new AsyncFileDeleter(new AsyncFileDeleter.FileDeleteCallback() {
            @Override
            public void onDeleted(boolean ok) {
                if (deleteListener != null) {
                    deleteListener.onDelete(url, path, ok);
                }
            }
        }).execute(path);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            json.put(entry.getKey(), entry.getValue().toJson());
        }
        return json;
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> urls = json.keys();
        while (urls.hasNext()) {
            String url = urls.next();
            map.entries.put(url, CacheItem.fromJson(json.getJSONObject(url)));
        }
        return map;
    }
}
