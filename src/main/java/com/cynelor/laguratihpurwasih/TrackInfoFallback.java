package com.cynelor.laguratihpurwasih;

/**
 * Fallback that shows the SHOW_TRACK_INFO dialog with only the item's title and description. Every
 * other info field is cleared so no earlier track's data remains.
 */
final class TrackInfoFallback implements Runnable {
    final Audio568329 audio;

    final AudioItem item;

    TrackInfoFallback(Audio568329 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio568329.GET_TRACK_INFO);
        audio.infoTask = null;
        audio.infoItem = null;
        audio.trackTitle = this.item.title;
        audio.trackAlbum = "";
        audio.trackDescription = this.item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio568329.SHOW_TRACK_INFO);
    }
}
