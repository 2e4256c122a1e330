package com.cynelor.laguratihpurwasih;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a track's embedded tags with a MediaMetadataRetriever. The listener gets the retriever set
 * to the track, or null when the track can't be read.
 */
abstract class MetadataRetrieverTask<P> extends TrackInfoTask<P, MediaMetadataRetriever> {
    interface Listener {
        void onComplete(MediaMetadataRetriever retriever);
    }

    final Listener listener;

    MetadataRetrieverTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(MediaMetadataRetriever retriever) {
        listener.onComplete(retriever);
    }

    @Override
    protected void onCancelled(MediaMetadataRetriever retriever) {
        release(retriever);
    }

    static void release(MediaMetadataRetriever retriever) {
        if (retriever != null) {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
