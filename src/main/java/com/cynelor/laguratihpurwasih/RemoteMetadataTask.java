package com.cynelor.laguratihpurwasih;

import android.media.MediaMetadataRetriever;

/**
 * SKELETON.
 */
class RemoteMetadataTask extends MetadataRetrieverTask<String> {
    RemoteMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected MediaMetadataRetriever doInBackground(String... params) {
        return null;
    }
}
