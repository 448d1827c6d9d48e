package com.evrazo.babk.music;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio617636LaunchTest {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // the row titles shown in the list, top to bottom
    private static void rowTitles(View view, List<String> out) {
        if (view.getId() == R.id.track_row_title)
            out.add(((TextView) view).getText().toString());
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                rowTitles(((ViewGroup) view).getChildAt(i), out);
    }

    @Test
    public void launchShowsTheTracksStoppedAndTheStoredModes() {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.example.babk.music.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();

        Audio617636 activity = new AppHost().launch(null).get();
        View screen = activity.getWindow().getDecorView();

        List<String> rows = new ArrayList<>();
        rowTitles(activity.findViewById(R.id.recycler), rows);
        assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.Audio617636_track_titles)), rows);

        assertEquals(activity.getString(R.string.no_track), text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("0:00", text(screen, R.id.time_total));
        ImageView play = (ImageView) activity.findViewById(R.id.play);
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());

        // modes that are on take the controls' colour, not the dimmer one of modes that are off
        ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        assertEquals(play.getColorFilter(), repeat.getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }
}
