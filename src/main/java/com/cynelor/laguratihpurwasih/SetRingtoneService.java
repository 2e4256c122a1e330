package com.cynelor.laguratihpurwasih;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * IntentService that makes a track the device's ringtone, notification or alarm sound. The track
 * is entered in the media store as a file in the shared folder for that kind of sound, marked as
 * that kind; its audio (an asset under the playlist's audio folder, or a remote file) is copied
 * into it, and the entry is set as the default of its RingtoneManager type. RINGTONE_SET is
 * broadcast when done, ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    static final String AUDIO_ITEM = "com.cynelor.laguratihpurwasih.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.cynelor.laguratihpurwasih.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.cynelor.laguratihpurwasih.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.cynelor.laguratihpurwasih.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.cynelor.laguratihpurwasih.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String audioFolder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        if (item != null && item.path != null) {
            Uri uri = null;
            try {
                uri = addToMediaStore(item, type);
                if (uri != null) {
                    copyAudio(item, audioFolder, uri);
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    set = true;
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                // An entry whose audio could not be written is dropped again.
                if (uri != null) {
                    getContentResolver().delete(uri, null, null);
                }
            }
        }
        Intent result = new Intent(set ? RINGTONE_SET : ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Enters a file named like the track in the shared folder for the type's sounds, marked as
     * that kind of sound. From API 29 the media store places the file by its relative path; before
     * that the file's path is given, and an earlier entry for the same path is dropped. Returns
     * the entry's URI, or null when the media store refused it.
     */
    private Uri addToMediaStore(AudioItem item, int type) {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        String name = Uri.parse(item.path).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.author);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            File folder = Environment.getExternalStoragePublicDirectory(directory);
            folder.mkdirs();
            String path = new File(folder, name).getAbsolutePath();
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            values.put(MediaStore.MediaColumns.DATA, path);
        }
        return resolver.insert(contentUri, values);
    }

    /**
     * Writes the track's audio into the media store entry: an asset under the audio folder, or
     * any other item fetched from its URL.
     */
    private void copyAudio(AudioItem item, String audioFolder, Uri uri) throws IOException {
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(item.getAssetPath(audioFolder));
        } else {
            in = new URL(item.path).openStream();
        }
        try {
            OutputStream out = getContentResolver().openOutputStream(uri);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
