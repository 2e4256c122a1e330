package com.cynelor.laguratihpurwasih;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of audio items with a current index, shuffle order and repeat mode. The id is
 * the playlist's path, which is also the asset folder of its bundled tracks.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum MoveReason { MANUAL, TRACK_ENDED }

    public enum LoadMode { AUTOMATIC }

    String id;
    String title;
    String description;
    String author;
    String imageUrl;
    String category;
    String source;
    String owner;
    String audioFolder;
    String extras;
    String activityClassName;
    int flags;
    LoadMode loadMode = LoadMode.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.State playerState = AudioService.State.Stopped;
    List<AudioItem> items = new ArrayList<>();
    List<Integer> shuffleOrder;
    private int currentIndex;

    Playlist() {
    }

    /**
     * Rebuilds every field from a loaded playlist file. The items are required; any other field
     * the file leaves out (as a file written by hand may) keeps its default.
     */
    Playlist(PlaylistFile file, Context context) throws IOException {
        try {
            JSONObject json = file.json;
            id = json.optString("id", null);
            title = json.optString("title", null);
            description = json.optString("description", null);
            author = json.optString("author", null);
            imageUrl = json.optString("imageUrl", null);
            category = json.optString("category", null);
            source = json.optString("source", null);
            owner = json.optString("owner", null);
            audioFolder = json.optString("audioFolder", null);
            extras = json.optString("extras", null);
            activityClassName = json.optString("activityClassName", null);
            flags = json.optInt("flags");
            loadMode = LoadMode.valueOf(json.optString("loadMode", loadMode.name()));
            shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
            repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
            playerState = AudioService.State.valueOf(json.optString("playerState", playerState.name()));
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                items.add(AudioItem.fromJson(array.getJSONObject(i)));
            }
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    shuffleOrder.add(order.getInt(i));
                }
            }
            currentIndex = json.optInt("currentIndex");
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * A playlist is expandable when the app keeps it as a saved file that is rebuilt from the
     * resource arrays (R.bool.playlist_expandable).
     */
    static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Nothing has to be set up before playlists are compared.
     */
    static void prepare() {
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getTrackPath(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.path : null;
    }

    int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isCurrentTrack(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Two playlists are the same when they have the same id and source.
     */
    boolean isSame(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id) && ObjectUtils.equal(source, other.source);
    }

    /**
     * A new random order of all indexes.
     */
    void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    /**
     * The position in play order of the current track: its place in the shuffle order when
     * shuffling, else the index itself.
     */
    private int orderPosition() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder.indexOf(currentIndex);
        }
        return currentIndex;
    }

    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    /**
     * Moves to the next track in play order. At the end a manual move and ALL_TRACKS wrap to the
     * start; a track that ended with repeat OFF stays and false is returned. ONE_TRACK keeps an
     * ended track.
     */
    boolean moveToNext(MoveReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == MoveReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        int position = orderPosition() + 1;
        if (position >= items.size()) {
            if (reason == MoveReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order, wrapping from the first to the last.
     */
    boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        int position = orderPosition() - 1;
        if (position < 0) {
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Builds a playlist from the resource arrays of its tracks.
     */
    static class PlaylistExpander {
        enum ExpanderState { PENDING, RUNNING, FROM_RESOURCES, DONE, CANCELLED }

        volatile ExpanderState state = ExpanderState.PENDING;
        String id;
        String title;
        String path;
        String description;
        String author;
        String imageUrl;
        String category;
        String activityClassName;
        LoadMode loadMode = LoadMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();

        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.path = id;
            this.title = title;
        }

        /**
         * Adds one track per file; a missing title, description or type is left empty.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == ExpanderState.PENDING) {
                state = ExpanderState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem item = new AudioItem();
                item.path = files[i];
                item.title = i < titles.length ? titles[i] : "";
                item.description = i < descriptions.length ? descriptions[i] : "";
                item.type = AudioItem.Type.parse(i < types.length ? types[i] : null);
                items.add(item);
            }
            return this;
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id != null ? id : path;
            playlist.audioFolder = path;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.category = category;
            playlist.activityClassName = activityClassName;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            if (!isCancelled()) {
                state = ExpanderState.DONE;
            }
            return playlist;
        }
    }

    /**
     * A playlist as a JSON file in the app's private files.
     */
    static class PlaylistFile {
        enum PlaylistFileState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        volatile PlaylistFileState state = PlaylistFileState.IDLE;
        long lastModified;
        JSONObject json;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            try {
                json = new JSONObject();
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("imageUrl", playlist.imageUrl);
                json.put("category", playlist.category);
                json.put("source", playlist.source);
                json.put("owner", playlist.owner);
                json.put("audioFolder", playlist.audioFolder);
                json.put("extras", playlist.extras);
                json.put("activityClassName", playlist.activityClassName);
                json.put("flags", playlist.flags);
                json.put("loadMode", playlist.loadMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("playerState", playlist.playerState.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(item.toJson());
                }
                json.put("items", array);
                if (playlist.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        /**
         * Reads filename from the app's private files. A missing file throws
         * FileNotFoundException; an unreadable one leaves the state FAILED.
         */
        void load(Context context, String filename) throws IOException {
            state = PlaylistFileState.LOADING;
            File file = context.getFileStreamPath(filename);
            if (!file.exists()) {
                throw new FileNotFoundException(file.getPath());
            }
            lastModified = file.lastModified();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
            }
            try {
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                if (!isCancelled()) {
                    state = PlaylistFileState.LOADED;
                }
            } catch (JSONException e) {
                state = PlaylistFileState.FAILED;
            }
        }

        void write(DataOutputStream out) throws IOException {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
