package com.cynelor.laguratihpurwasih;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist: a bundled asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
    /**
     * The track types named in the track_types arrays.
     */
    public enum Type {
        ASSET, FILE, STREAM;

        boolean isStream() {
            return this == STREAM;
        }

        /**
         * An unknown or missing name is a bundled asset.
         */
        static Type parse(String name) {
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem();

    String title;
    String description;
    String path;
    String author;
    String composer;
    String year;
    Type type = Type.ASSET;

    AudioItem() {
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * An asset's path in the app's assets: relative to the playlist's audio folder when one is
     * set. For example, folder "audio" and path "a.mp3" give "audio/a.mp3".
     */
    String getAssetPath(String audioFolder) {
        return audioFolder != null && audioFolder.length() > 0 ? audioFolder + "/" + path : path;
    }

    /**
     * Remote files and streams have a link that can be shared.
     */
    boolean hasLink() {
        return !isAsset() && path != null && path.length() > 0;
    }

    /**
     * Only remote files can be downloaded into the cache.
     */
    boolean isCacheable() {
        return type == Type.FILE;
    }

    /**
     * Lower-cases the path and drops a trailing slash, so paths that name one file compare equal.
     */
    static String normalizePath(String path) {
        String normalized = path.trim().toLowerCase();
        return normalized.endsWith("/") ? normalized.substring(0, normalized.length() - 1) : normalized;
    }

    static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.path != null && b.path != null
                && normalizePath(a.path).equals(normalizePath(b.path));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(title, other.title) && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(path, other.path) && ObjectUtils.equal(author, other.author)
                && ObjectUtils.equal(composer, other.composer) && ObjectUtils.equal(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return path != null ? path.hashCode() : 0;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("title", title).put("description", description).put("path", path)
                .put("author", author).put("composer", composer).put("year", year).put("type", type.name());
    }

    static AudioItem fromJson(JSONObject json) {
        AudioItem item = new AudioItem();
        item.title = json.optString("title", null);
        item.description = json.optString("description", null);
        item.path = json.optString("path", null);
        item.author = json.optString("author", null);
        item.composer = json.optString("composer", null);
        item.year = json.optString("year", null);
        item.type = Type.parse(json.optString("type", null));
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(path);
        out.writeString(author);
        out.writeString(composer);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.path = in.readString();
            item.author = in.readString();
            item.composer = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
