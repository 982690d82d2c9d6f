package com.zalveto.bili;

/**
 * Shows the info dialog for one AudioItem once its track info arrives.
 */
final class Audio465196$17 implements DialogCallback
{
    final Audio465196 outer;
    final AudioItem item;
    
    Audio465196$17(final Audio465196 activity, final AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. infoReady is set only after every info field
     * is filled.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audio465196.access$5300(this.outer);
        this.outer.infoTitle = this.item.title;
        // A null TrackInfo leaves artist, album and genre empty, so the dialog never shows null.
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoGenre = trackInfo.genre;
        }
        else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        Audio465196.access$5100(this.outer);
        this.outer.infoReady = true;
        Audio465196.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
