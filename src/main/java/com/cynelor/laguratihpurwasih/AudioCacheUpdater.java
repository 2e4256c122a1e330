package com.cynelor.laguratihpurwasih;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that records, for SET_DOWNLOADED, the download of KEY to PATH in the cache file
 * AUDIO_CACHE_FILENAME, which is not the one AudioCacheService has open: in its registered map, or
 * else in the map read from the file (an empty one when there is no file yet), and then saves that
 * file. It broadcasts SAVED, CANCELLED or ERROR with the request's extras, KEY and PATH among them.
 * A service stopped while its intent runs reports CANCELLED and saves nothing.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AudioCacheSaver.enterForeground(this, R.id.audio_cache_update_notification);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.cynelor.laguratihpurwasih.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.cynelor.laguratihpurwasih.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.cynelor.laguratihpurwasih.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, intent.getStringExtra("com.cynelor.laguratihpurwasih.extra.PATH"));
            map.setCompleted(key, true);
            map.setState(key, CacheItem.CacheItemState.DOWNLOADED);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheSaver.write(this, filename, map);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent reply = new Intent("com.cynelor.laguratihpurwasih.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
