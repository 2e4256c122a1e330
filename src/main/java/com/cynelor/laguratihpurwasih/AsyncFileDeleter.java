/*
 * Deletes files on an AsyncTask worker thread and reports the combined outcome to a callback on
 * the main thread.
 */
package com.cynelor.laguratihpurwasih;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports whether all went.
 */
class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {
    interface FileDeleteCallback {
        void onDeleted(boolean ok);
    }

    private final FileDeleteCallback callback;

    AsyncFileDeleter(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean ok = true;
        for (String path : paths) {
            // &= does not short-circuit, so every path is tried even after a failure; no paths
            // gives true.
            ok &= new File(path).delete();
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        callback.onDeleted(ok);
    }
}
