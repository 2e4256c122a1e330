package com.cynelor.laguratihpurwasih;

/**
 * Dismisses the GET_TRACK_INFO progress dialog, fills the info fields from the fetched track and
 * the item, then shows the SHOW_TRACK_INFO dialog.
 */
final class TrackInfoDialogCallback implements TrackInfoCallback {
    final Audio568329 audio;

    final AudioItem item;

    TrackInfoDialogCallback(Audio568329 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(final TrackInfo trackInfo) {
        audio.removeDialog(Audio568329.GET_TRACK_INFO);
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
        audio.showDialog(Audio568329.SHOW_TRACK_INFO);
    }
}
