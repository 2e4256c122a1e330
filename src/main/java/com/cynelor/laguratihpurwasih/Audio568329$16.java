package com.cynelor.laguratihpurwasih;

/**
 * Forwards a playlist result to the owner, together with the item it was requested for.
 */
final class Audio568329$16 implements MetadataFetchTask.PlaylistListener {
    final Audio568329 audio;

    final AudioItem item;

    Audio568329$16(Audio568329 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(PlaylistResult result) {
        Audio568329.access$3300(audio, item, result);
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
