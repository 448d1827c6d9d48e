package com.evrazo.babk.music;

// how remote tracks are played
public enum PlaybackMode {
    /**
     * This is the only constant, so any other stored "playback_mode" fails valueOf.
     */
    STREAM
}
