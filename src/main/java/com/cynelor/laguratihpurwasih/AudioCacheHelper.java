package com.cynelor.laguratihpurwasih;

/**
 * A screen's link to the download cache; none is made while caching is switched off.
 */
class AudioCacheHelper {
}
