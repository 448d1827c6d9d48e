package com.evrazo.babk.music;

import android.content.Context;

public class ActivityTitles {

    /**
     * Title of the activity at that index of the activity_000_classes array; any other index gives
     * the app's name.
     */
    public static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // Any index outside the array, or naming another class, falls back to the app name.
        if (index >= 0 && index < classes.length && "Audio617636".equals(classes[index]))
            return context.getString(R.string.Audio617636_activity_title);
        return context.getString(R.string.app_name);
    }
}
