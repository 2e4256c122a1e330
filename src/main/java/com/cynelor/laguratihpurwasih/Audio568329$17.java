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
        Audio568329.access$5300(audio);
        audio.infoTitle = item.title;
        // A null result still shows the dialog. Album, image and video are cleared to empty
        // strings so values from an earlier track do not remain.
        if (trackInfo != null) {
            audio.infoAlbum = trackInfo.album;
            audio.infoImageUrl = trackInfo.imageUrl;
            audio.infoVideoUrl = trackInfo.videoUrl;
        }
        else {
            audio.infoAlbum = "";
            audio.infoImageUrl = "";
            audio.infoVideoUrl = "";
        }
        audio.infoNotes = "";
        audio.infoDescription = item.description;
        Audio568329.access$5100(audio);
        audio.trackInfoShown = true;
        Audio568329.access$5500(audio);
        audio.showDialog(2);
    }
}
