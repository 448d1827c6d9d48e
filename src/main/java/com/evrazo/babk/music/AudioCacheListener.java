package com.evrazo.babk.music;

/**
 * Updates of a cache item's meta-data, keyed by the track's URI.
 */
public interface AudioCacheListener {
    void setProgress(String key, int progress);

    /**
     * Duration and status arrive together, so one call changes both.
     */
    void setDuration(String key, int duration, CacheItem.Status status);

    void setDownloaded(String key, boolean exists);

    void setStatus(String key, CacheItem.Status status);
}
