package com.evrazo.babk.music;

/**
 * What a stream server's status page tells: whether the stream is up, its listener counts,
 * bitrate and current title. The shared empty() instance means "no status".
 */
public class StreamMetadata {
    /**
     * One instance for every empty() caller, so a write to its public fields is seen by all of
     * them.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata("");

    /**
     * The number read for STREAMSTATUS, not limited to 0 and 1.
     */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String title;

    StreamMetadata(String title) {
        this.title = title;
    }

    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getTitle() {
        return title;
    }
}
