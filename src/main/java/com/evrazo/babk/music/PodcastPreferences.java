/*
 * Reads the playback mode from the default shared preferences.
 */
package com.evrazo.babk.music;

import android.content.Context;
import android.preference.PreferenceManager;

public class PodcastPreferences {

    // the "playback_mode" setting, STREAM when unset
    public static PlaybackMode getPlaybackMode(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("playback_mode", PlaybackMode.STREAM.name());
        // A stored name that is not a PlaybackMode constant makes valueOf throw
        // IllegalArgumentException.
        return PlaybackMode.valueOf(name);
    }
}
