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
        Audio568329.access$5300(audio);
        Audio568329.access$5500(audio);
        audio.infoTitle = this.item.title;
        audio.infoAlbum = "";
        audio.infoImageUrl = "";
        audio.infoVideoUrl = "";
        audio.infoNotes = "";
        audio.infoDescription = this.item.description;
        Audio568329.access$5100(audio);
        audio.trackInfoShown = true;
        audio.showDialog(2);
    }
}
