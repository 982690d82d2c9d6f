package com.zalveto.bili;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track (http or https URI), in the background, and hands them to a
 * DialogCallback.
 */
final class TrackInfoLoader extends TrackInfoTask<String, TrackInfo> {
    private final DialogCallback callback;

    TrackInfoLoader(final DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(final String... uris) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (final RuntimeException e) {
            return null;
        } finally {
            TrackInfo.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(final TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
