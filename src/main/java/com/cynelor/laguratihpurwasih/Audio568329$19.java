package com.cynelor.laguratihpurwasih;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports the failure with a long toast. No info dialog is shown.
 */
final class Audio568329$19 implements Runnable {
    final Audio568329 audio;

    Audio568329$19(Audio568329 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
