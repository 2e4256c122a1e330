package com.cynelor.laguratihpurwasih;

import android.widget.Toast;

/**
 * Dismisses the GET_TRACK_INFO progress dialog and reports the failure with a long toast. No info
 * dialog is shown.
 */
final class TrackInfoFailure implements Runnable {
    final Audio568329 audio;

    TrackInfoFailure(Audio568329 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio568329.GET_TRACK_INFO);
        Toast.makeText(audio,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
