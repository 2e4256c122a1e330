package com.cynelor.laguratihpurwasih;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * IntentService that reads the cache file FILENAME from the app's private files into a new map,
 * registers it under that name (AudioCacheService.registerCacheMap) and broadcasts LOADED; or
 * FILE_NOT_FOUND, CANCELLED or ERROR. Every reply carries FILENAME and the request's
 * MERGE_AND_DELETE. A service stopped while its intent runs reports CANCELLED and registers
 * nothing.
 */
public class AudioCacheLoader extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * A missing file throws FileNotFoundException, an unreadable one IOException.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        byte[] data = new byte[(int) context.getFileStreamPath(filename).length()];
        try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
            in.readFully(data);
        }
        try {
            return AudioCacheMap.fromJson(new JSONObject(new String(data, StandardCharsets.UTF_8)));
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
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
        String result;
        try {
            AudioCacheMap map = read(this, filename);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent reply = new Intent("com.cynelor.laguratihpurwasih.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.cynelor.laguratihpurwasih.extra.FILENAME", filename);
        reply.putExtra("com.cynelor.laguratihpurwasih.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.cynelor.laguratihpurwasih.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
