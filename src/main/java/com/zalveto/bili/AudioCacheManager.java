package com.zalveto.bili;

/**
 * What the download cache offers to its users: the status, progress and file of each cached track,
 * keyed by the track's uri. {@link AudioCacheService} implements it.
 */
public interface AudioCacheManager {

    /**
     * Told whenever the status of a cache entry changes.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setItemStatus(String uri, CacheItem.Status status);

    void setItemProgress(String uri, int progress);

    void setItemDownloaded(String uri, boolean downloaded);

    /**
     * Deletes the downloaded file of an entry. Returns true if the request was taken.
     */
    boolean deleteCachedFile(String uri);

    /**
     * Never null: an empty item stands in for a missing entry.
     */
    CacheItem getItem(String uri);

    boolean hasItem(String uri);

    boolean isCached(String uri);

    /**
     * "" when the entry has no file.
     */
    String getFilePath(String uri);

    boolean enqueueDownload(String uri);
}
