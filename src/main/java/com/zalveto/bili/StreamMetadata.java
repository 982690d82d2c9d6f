package com.zalveto.bili;

/**
 * What a SHOUTCAST server's status page (7.html) says about its stream. empty() is the one shared
 * instance that stands for "no metadata".
 */
final class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata(new int[6], "");

    public final int currentListeners;
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    private StreamMetadata(final int[] numbers, final String songTitle) {
        this.currentListeners = numbers[0];
        this.streamStatus = numbers[1];
        this.peakListeners = numbers[2];
        this.maxListeners = numbers[3];
        this.uniqueListeners = numbers[4];
        this.bitrate = numbers[5];
        this.songTitle = songTitle;
    }

    static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * Parses a status page such as {@code <html><body>3,1,10,100,2,128,Song</body></html>}: six
     * numbers, then the song title, which may itself hold commas.
     *
     * @return the metadata, or null when the page is not in that form.
     */
    static StreamMetadata parse(final String page) {
        final String[] parts = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (parts.length < 7) {
            return null;
        }
        final int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (final NumberFormatException e) {
            return null;
        }
        return new StreamMetadata(numbers, parts[6].trim());
    }

    /**
     * @return the song now playing, never null (empty when unknown).
     */
    public String getSongTitle() {
        return songTitle;
    }
}
