package com.cynelor.laguratihpurwasih;

/**
 * SKELETON.
 */
final class ConnectivityHelper {
    private ConnectivityHelper() {
    }

    static boolean isOnline() {
        return true;
    }

    static boolean isDownloadAllowed() {
        return true;
    }
}
