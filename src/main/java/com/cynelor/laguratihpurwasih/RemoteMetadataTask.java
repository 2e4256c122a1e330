package com.cynelor.laguratihpurwasih;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file from its URL.
 */
class RemoteMetadataTask extends MetadataRetrieverTask<String> {
    RemoteMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected MediaMetadataRetriever doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return retriever;
        } catch (RuntimeException e) {
            // Unreachable, or not a file the retriever can read.
            e.printStackTrace();
            release(retriever);
            return null;
        }
    }
}
