/*
 * Copies the tags read in the background for one playlist item, along with the item's own title
 * and description, into the activity's track-info fields, then shows the info dialog. The activity
 * and item are fixed when the listener is built.
 */
package com.zalveto.bili;

final class AssetTrackListener implements DialogCallback
{
    final Audio465196 activity;
    final AudioItem item;
    
    AssetTrackListener(final Audio465196 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. showingTrackInfo is set only after every info field
     * is filled.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null result, which the tag reader gives when reading fails, leaves artist, album and
        // genre as empty strings rather than null.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoGenre = trackInfo.genre;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoGenre = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Each newly shown track's info starts scrolled to the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingTrackItem = null;
        this.activity.showDialog(2);
    }
}
