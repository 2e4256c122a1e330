/*
 * Wraps a playlist-result listener in a class whose private constructor blocks instantiation.
 */
package com.cynelor.laguratihpurwasih;

/**
 * Callbacks of a metadata fetch.
 */
final class MetadataFetchTask {
    private MetadataFetchTask() {
    }

    interface PlaylistListener {
        void onResult(PlaylistResult result);

        void onError(String error, int code);
    }
}
