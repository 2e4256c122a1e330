package com.cynelor.laguratihpurwasih;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset from its AssetFileDescriptor, which it closes.
 */
class AssetMetadataTask extends MetadataRetrieverTask<AssetFileDescriptor> {
    AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected MediaMetadataRetriever doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return retriever;
        } catch (RuntimeException e) {
            // The asset is not a file the retriever can read.
            e.printStackTrace();
            release(retriever);
            return null;
        } finally {
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
