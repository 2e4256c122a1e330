package com.cynelor.laguratihpurwasih;

/**
 * SKELETON.
 */
class StreamMetadataTask extends TrackInfoTask<String, ShoutcastInfo> {
    interface Listener {
        void onComplete(ShoutcastInfo info);
    }

    final Listener listener;

    StreamMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        return null;
    }
}
