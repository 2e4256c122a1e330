package com.cynelor.laguratihpurwasih;

/**
 * Dismisses dialog 3, fills the info fields from the fetched track and the item, then shows dialog
 * 2.
 */
final class Audio568329$17 implements TrackInfoCallback {
    final Audio568329 audio;

    final AudioItem item;

    Audio568329$17(Audio568329 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(final TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.trackTitle = item.title;
        // A null result still shows the dialog. The album is cleared to an empty string so a
        // value from an earlier track does not remain.
        if (trackInfo != null) {
            audio.trackAlbum = trackInfo.album;
        }
        else {
            audio.trackAlbum = "";
        }
        audio.trackDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.infoItem = null;
        audio.showDialog(2);
    }
}
