package com.evrazo.babk.music;

/**
 * Status of the playlist manager, kept in its preferences.
 */
public enum PlaylistStatus {
    /**
     * Loading, expanding and saving each have in-progress, done and error values.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    CANCELLED_LOADING,
    ERROR_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
