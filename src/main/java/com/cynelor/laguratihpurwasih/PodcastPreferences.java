package com.cynelor.laguratihpurwasih;

import android.content.Context;

/**
 * The user's playback settings.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The stored PLAYBACK_MODE, STREAM when none is stored.
     */
    static PlaybackMode getPlaybackMode(Context context) {
        String mode = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYBACK_MODE", PlaybackMode.STREAM.name());
        return PlaybackMode.valueOf(mode);
    }
}
