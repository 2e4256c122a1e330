package com.cynelor.laguratihpurwasih;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * SKELETON.
 */
class AssetMetadataTask extends MetadataRetrieverTask<AssetFileDescriptor> {
    AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected MediaMetadataRetriever doInBackground(AssetFileDescriptor... params) {
        return null;
    }
}
