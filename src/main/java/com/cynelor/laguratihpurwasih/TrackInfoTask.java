package com.cynelor.laguratihpurwasih;

import android.os.AsyncTask;

/**
 * A cancellable track-info lookup. SKELETON.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
