package com.cynelor.laguratihpurwasih;

/**
 * A live stream server's listener statistics, as StreamMetadataTask reads them. empty() stands for
 * a stream with no statistics.
 */
class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    int streamStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String currentSong = "";

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    String getCurrentSong() {
        return currentSong;
    }
}
