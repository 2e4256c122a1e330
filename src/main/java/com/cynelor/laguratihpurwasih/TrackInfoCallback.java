package com.cynelor.laguratihpurwasih;

/**
 * Receives the track info a lookup found, or null.
 */
interface TrackInfoCallback {
    void onTrackInfoReceived(TrackInfo trackInfo);
}
