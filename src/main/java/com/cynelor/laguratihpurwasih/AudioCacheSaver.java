package com.cynelor.laguratihpurwasih;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * IntentService that writes the cache map registered under FILENAME (AudioCacheService.
 * registerCacheMap) to the file of that name in the app's private files, and broadcasts SAVED,
 * CANCELLED or ERROR with the name. A service stopped while its intent runs reports CANCELLED and
 * leaves the file as it was.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * AudioCacheService starts this service with startForegroundService, so it must call
     * startForeground. The notification goes to the "audio_cache" channel that AudioCacheService
     * makes.
     */
    static void enterForeground(Service service, int id) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_downloads))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
        service.startForeground(id, notification);
    }

    /**
     * Replaces the cache file filename in the app's private files with map.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(map.toJson().toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        enterForeground(this, R.id.audio_cache_save_notification);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.cynelor.laguratihpurwasih.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent reply = new Intent("com.cynelor.laguratihpurwasih.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.cynelor.laguratihpurwasih.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
