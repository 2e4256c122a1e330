package com.cynelor.laguratihpurwasih;

/**
 * Whether remote tracks are streamed or played from the download cache.
 */
enum PlaybackMode {
    STREAM, DOWNLOAD
}
