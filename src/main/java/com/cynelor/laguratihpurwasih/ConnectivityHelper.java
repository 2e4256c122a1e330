package com.cynelor.laguratihpurwasih;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the device's active network whether downloads can run.
 */
final class ConnectivityHelper {
    /**
     * The application context, handed over once by AudioCacheService.onCreate.
     */
    private static Context context;

    private ConnectivityHelper() {
    }

    static void init(Context serviceContext) {
        context = serviceContext.getApplicationContext();
    }

    private static ConnectivityManager getManager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    static boolean isOnline() {
        NetworkInfo network = getManager().getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * Downloads the app starts by itself wait for a network that is not metered.
     */
    static boolean isDownloadAllowed() {
        return isOnline() && !getManager().isActiveNetworkMetered();
    }
}
