package com.cynelor.laguratihpurwasih;

import android.media.MediaMetadataRetriever;

/**
 * Reads a track's embedded tags with a MediaMetadataRetriever. SKELETON.
 */
abstract class MetadataRetrieverTask<P> extends TrackInfoTask<P, MediaMetadataRetriever> {
    interface Listener {
        void onComplete(MediaMetadataRetriever retriever);
    }

    final Listener listener;

    MetadataRetrieverTask(Listener listener) {
        this.listener = listener;
    }
}
