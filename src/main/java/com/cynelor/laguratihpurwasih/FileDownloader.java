package com.cynelor.laguratihpurwasih;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService that downloads FROM_URI to TO_PATH over HTTP, one download at a time. Every
 * broadcast carries the request's extras back (AUTOPLAY, AUTOPLAY_INTENT, AUDIO_CACHE_FILENAME),
 * so AudioCacheService knows which cache file a result belongs to. CANCEL takes effect in
 * onStartCommand, since the worker would reach it only after the running download.
 */
public class FileDownloader extends IntentService {
    /**
     * The time of the last cancel per url. A download queued (TIMESTAMP) no later than that is
     * cancelled, whether it is running or still waiting. Static, as the worker of any instance
     * reads it.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.cynelor.laguratihpurwasih.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String url = intent.getStringExtra("com.cynelor.laguratihpurwasih.extra.FROM_URI");
            if (url != null) {
                cancelTimes.put(url, intent.getLongExtra("com.cynelor.laguratihpurwasih.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // CANCEL is queued too, as a no-op, so the service still stops itself after its last intent.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String url, long timestamp) {
        Long cancelTime = cancelTimes.get(url);
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || "com.cynelor.laguratihpurwasih.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String url = intent.getStringExtra("com.cynelor.laguratihpurwasih.extra.FROM_URI");
        String path = intent.getStringExtra("com.cynelor.laguratihpurwasih.extra.TO_PATH");
        long timestamp = intent.getLongExtra("com.cynelor.laguratihpurwasih.extra.TIMESTAMP", 0);
        if (url == null || url.length() <= 0 || path == null || path.length() <= 0) {
            broadcastError(intent, getString(R.string.download_failed, String.valueOf(url)));
            return;
        }
        if (isCancelled(url, timestamp)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        broadcast(intent, "DOWNLOADING");

        File file = new File(path);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.cynelor.laguratihpurwasih.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                broadcastError(intent, getString(R.string.download_failed, status + " " + connection.getResponseMessage()));
                return;
            }
            // The type is compared without its parameters, e.g. "text/html; charset=utf-8" as "text/html".
            String type = connection.getContentType();
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> refused = intent.getStringArrayListExtra("com.cynelor.laguratihpurwasih.extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                broadcastError(intent, getString(R.string.download_unacceptable_type, type));
                return;
            }
            if (!copy(intent, connection, file, url, timestamp)) {
                file.delete();
                broadcast(intent, "CANCELLED");
                return;
            }
        } catch (IOException e) {
            file.delete();
            broadcastError(intent, getString(R.string.download_failed, e.toString()));
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        broadcast(intent, "DOWNLOADED");
    }

    /**
     * Copies the body into file, broadcasting PROGRESS at most every half second. Returns false
     * when a cancel stops it.
     */
    private boolean copy(Intent intent, HttpURLConnection connection, File file, String url, long timestamp) throws IOException {
        long total = connection.getContentLength();
        long bytes = 0;
        long lastProgressTime = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            int count;
            while ((count = in.read(buffer)) != -1) {
                if (isCancelled(url, timestamp)) {
                    return false;
                }
                out.write(buffer, 0, count);
                bytes += count;
                long now = System.currentTimeMillis();
                if (now - lastProgressTime >= 500) {
                    lastProgressTime = now;
                    Intent progress = broadcastIntent(intent, "PROGRESS");
                    progress.putExtra("com.cynelor.laguratihpurwasih.extra.PROGRESS_BYTES", bytes);
                    progress.putExtra("com.cynelor.laguratihpurwasih.extra.TOTAL_BYTES", total);
                    broadcaster.sendBroadcast(progress);
                }
            }
        }
        return true;
    }

    private Intent broadcastIntent(Intent request, String name) {
        Intent intent = new Intent("com.cynelor.laguratihpurwasih.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent request, String name) {
        broadcaster.sendBroadcast(broadcastIntent(request, name));
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = broadcastIntent(request, "ERROR");
        intent.putExtra("com.cynelor.laguratihpurwasih.extra.ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);
    }
}
