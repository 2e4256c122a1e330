package com.cynelor.laguratihpurwasih;

/**
 * Extra info found for a track.
 */
class TrackInfo {
    String album;
    String imageUrl;
    String videoUrl;
}
