/*
 * Fills Audio465196's track info fields from the AudioItem alone, leaving every tag empty, forgets
 * the running lookup and its pending item, and then replaces dialog 3 with dialog 2.
 */
package com.zalveto.bili;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audio465196 activity;
    final AudioItem item;
    
    TrackInfoErrorRunnable(final Audio465196 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // Empty strings rather than null, so these fields read like the missing tags of TrackInfo.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoGenre = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Starts the info at scroll offset 0.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
