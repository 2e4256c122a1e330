package com.cynelor.laguratihpurwasih;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Every other info field
 * is cleared so no earlier track's data remains.
 */
final class Audio568329$18 implements Runnable {
    final Audio568329 audio;

    final AudioItem item;

    Audio568329$18(Audio568329 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.infoItem = null;
        audio.trackTitle = this.item.title;
        audio.trackAlbum = "";
        audio.trackDescription = this.item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
