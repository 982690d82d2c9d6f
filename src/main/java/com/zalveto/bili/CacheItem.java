package com.zalveto.bili;

/**
 * One entry of an {@link AudioCacheMap}: the download state of one track and the file it is
 * stored in.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * The key the entry is stored under: the track's uri.
     */
    public final String filename;
    /**
     * Path of the downloaded file, "" when none was assigned.
     */
    public volatile String path = "";
    public volatile boolean downloaded;
    public volatile Status status = Status.NONE;
    public volatile int progress;
    /**
     * Saved playback position in milliseconds.
     */
    public volatile long position;

    public CacheItem(String filename) {
        this.filename = filename;
    }

    /**
     * A copy of another item, under the same key.
     */
    CacheItem(CacheItem other) {
        this(other.filename);
        path = other.path;
        downloaded = other.downloaded;
        status = other.status;
        progress = other.progress;
        position = other.position;
    }

    /**
     * A fresh item with an empty key, standing in for a missing entry.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
