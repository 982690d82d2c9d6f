package com.zalveto.bili;

/**
 * Receives stream metadata and errors for one AudioItem and passes them to the activity.
 */
final class StreamTrackListener implements StreamInfoTask.TrackListener
{
    final Audio465196 outer;
    final AudioItem item;
    
    StreamTrackListener(final Audio465196 activity, final AudioItem item) {
        this.outer = activity;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final StreamMetadata streamMetadata) {
        this.outer.showTrackInfo(this.item, streamMetadata);
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Only error codes -3 and -1 are stored in lastErrorUrl; any other code is ignored.
        if (n == -3 || n == -1) {
            this.outer.lastErrorUrl = s;
        }
    }
}
