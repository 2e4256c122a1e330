package com.cynelor.laguratihpurwasih;

/**
 * The playlist a metadata fetch found for a track.
 */
class PlaylistResult {
}
