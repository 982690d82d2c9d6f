/*
 * Passes stream metadata on to the activity, to be shown for one fixed item, and records the URL
 * of some stream errors on that activity.
 */
package com.zalveto.bili;

final class StreamTrackListener implements StreamInfoTask.TrackListener
{
    final Audio465196 activity;
    final AudioItem item;
    
    StreamTrackListener(final Audio465196 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final StreamMetadata streamMetadata) {
        this.activity.showTrackInfo(this.item, streamMetadata);
    }
    
    @Override
    public final void onError(final String url, final int code) {
        // Only error codes -3 and -1 are stored in lastErrorUrl; any other code is ignored.
        if (code == -3 || code == -1) {
            this.activity.lastErrorUrl = url;
        }
    }
}
