package com.evrazo.babk.music;

/**
 * What the audio cache knows about one track, keyed by the track's URI in AudioCacheMap.
 */
public class CacheItem {
    /**
     * PLAYING, STREAMING, STOPPED and PAUSED sit beside the download states, so one field carries
     * both.
     */
    public enum Status {
        READY, NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING,
        STOPPED, PAUSED
    }

    public boolean downloaded;
    /**
     * Name of the downloaded file within the cache directory.
     */
    public String fileName = "";
    public Status state = Status.NONE;
    public String path = "";
    /**
     * Stored play position in milliseconds.
     */
    public int progress;
    public int duration;

    /**
     * Every call gives a new instance, so callers can change the result without touching other
     * entries.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
