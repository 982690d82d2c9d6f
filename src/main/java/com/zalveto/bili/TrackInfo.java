package com.zalveto.bili;

import android.media.MediaMetadataRetriever;

/**
 * Artist, album and genre of one track, as MediaMetadataRetriever reads them from its tags.
 * Missing tags are empty strings.
 */
final class TrackInfo {
    public String artist;
    public String album;
    public String genre;

    /**
     * Reads the tags from a retriever whose data source is set.
     *
     * @return the track info, or null when all three tags are missing.
     */
    static TrackInfo read(final MediaMetadataRetriever retriever) {
        final TrackInfo info = new TrackInfo();
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        if (info.artist.isEmpty() && info.album.isEmpty() && info.genre.isEmpty()) {
            return null;
        }
        return info;
    }

    /**
     * Releases a retriever; a failure to release is of no further use to the caller.
     */
    static void release(final MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (final Exception e) {
            // Nothing more to free.
        }
    }

    private static String tag(final MediaMetadataRetriever retriever, final int key) {
        final String value = retriever.extractMetadata(key);
        return value != null ? value.trim() : "";
    }
}
