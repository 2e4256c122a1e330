package com.cynelor.laguratihpurwasih;

import android.os.AsyncTask;

/**
 * A track-info lookup run in the background. Its result goes to its listener on the main thread
 * from onPostExecute, so a lookup cancelled with cancel(true) hands nothing on.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
