package com.zalveto.bili;

/**
 * Fills the info dialog from the AudioItem alone, with no track info.
 */
final class Audio465196$18 implements Runnable
{
    final Audio465196 outer;
    final AudioItem item;
    
    Audio465196$18(final Audio465196 activity, final AudioItem item) {
        this.outer = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio465196.access$5300(this.outer);
        Audio465196.access$5500(this.outer);
        // Only the title and description come from the item. Artist, album, genre and comment are
        // cleared.
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        Audio465196.access$5100(this.outer);
        this.outer.infoReady = true;
        this.outer.showDialog(2);
    }
}
