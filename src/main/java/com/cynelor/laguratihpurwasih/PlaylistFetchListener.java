package com.cynelor.laguratihpurwasih;

/**
 * Keeps a fetch's error message on the owner. The activity has no step that takes a playlist
 * result, so a result is dropped.
 */
final class PlaylistFetchListener implements MetadataFetchTask.PlaylistListener {
    final Audio568329 audio;

    final AudioItem item;

    PlaylistFetchListener(Audio568329 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(PlaylistResult result) {
    }

    @Override
    public final void onError(String error, int code) {
        // Only codes -1 and -3 store the message; any other error code is dropped without effect.
        switch(code) {
            case -1:
            case -3:
                audio.errorMessage = error;
                break;
        }
    }
}
