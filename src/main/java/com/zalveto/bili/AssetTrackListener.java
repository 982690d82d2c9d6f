package com.zalveto.bili;

/**
 * Shows the info dialog for one AudioItem once its track info arrives.
 */
final class AssetTrackListener implements DialogCallback
{
    final Audio465196 outer;
    final AudioItem item;
    
    AssetTrackListener(final Audio465196 activity, final AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. showingTrackInfo is set only after every info field
     * is filled.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null TrackInfo leaves artist, album and genre empty, so the dialog never shows null.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.genre;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.pendingTrackItem = null;
        this.outer.showDialog(2);
    }
}
