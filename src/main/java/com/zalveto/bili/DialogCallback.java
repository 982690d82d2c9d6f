package com.zalveto.bili;

/**
 * Told, on the UI thread, the track info that a tag lookup found, so the info dialog can show.
 */
interface DialogCallback {
    /**
     * @param trackInfo the track's tags, or null when none could be read.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
