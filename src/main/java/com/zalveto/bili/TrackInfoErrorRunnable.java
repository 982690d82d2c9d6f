package com.zalveto.bili;

/**
 * Fills the info dialog from the AudioItem alone, with no track info.
 */
final class TrackInfoErrorRunnable implements Runnable
{
    final Audio465196 outer;
    final AudioItem item;
    
    TrackInfoErrorRunnable(final Audio465196 activity, final AudioItem item) {
        this.outer = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.pendingTrackItem = null;
        // Only the title and description come from the item. Artist, album, genre and comment are
        // cleared.
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
