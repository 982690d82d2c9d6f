package com.zalveto.bili;

import android.os.AsyncTask;

/**
 * Base of the background track info lookups (stream status page, asset tags, remote tags). The
 * activity keeps the running one so that it can cancel it; a cancelled lookup reports nothing.
 *
 * @param <P> what the lookup reads from.
 * @param <R> what it hands back on the UI thread.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
