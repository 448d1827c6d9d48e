/*
 * Launches Audio617636 through a fresh AppHost and checks what the screen shows. It checks the
 * rows against the title resource array, the stopped player's texts and buttons, and the shuffle
 * and repeat modes stored beforehand. It also checks the current row's label after a tap and after
 * a pause, and that a long press leads to a share intent. The helpers read the text of a view by
 * id and collect one column of row texts, top to bottom, so it can be compared with a list.
 */
package com.evrazo.babk.music;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio617636LaunchTest {

    /**
     * This fails with a ClassCastException if the id is not a TextView, or a NullPointerException
     * if no view has it.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // the list's rows, top to bottom (the stand-in RecyclerView holds them in its one child)
    private static ViewGroup rows(Audio617636 activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
    }

    /**
     * Gives one entry per row, in row order, so a whole column can be compared with one list.
     */
    private static List<String> column(ViewGroup rows, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            texts.add(text(rows.getChildAt(i), id));
        return texts;
    }

    @Test
    public void launchShowsTheTracksStoppedAndTheStoredModes() {
        // The preferences are committed synchronously before the launch, so the activity finds
        // both modes already stored when it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.example.babk.music.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();

        // A new AppHost clears the process-wide playlist and cache registry, so no earlier test
        // leaks in.
        Audio617636 activity = new AppHost().launch(null).get();
        View screen = activity.getWindow().getDecorView();

        assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.Audio617636_track_titles)),
                column(rows(activity), R.id.track_row_title));
        // No track has been chosen, so the title shows no_track.
        assertEquals(activity.getString(R.string.no_track), text(screen, R.id.track_title));
        // Both times are TimeFormatter.format(0): 0 ms gives 0 seconds, which prints as "0:00".
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("0:00", text(screen, R.id.time_total));
        ImageView play = (ImageView) activity.findViewById(R.id.play);
        // While stopped, the play button shows and the pause button is gone.
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());

        // modes that are on take the controls' colour, not the dimmer one of modes that are off
        ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        // The expected filter is the play button's own, so this does not depend on which colour
        // value the theme gives.
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        assertEquals(play.getColorFilter(), repeat.getColorFilter());
        // The repeat indicator draws the single-track icon because REPEAT_MODE was stored as
        // ONE_TRACK.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theCurrentRowShowsWhetherItPlaysOrIsPaused() {
        // The host is kept so each click can be followed by settle(), which runs the service and
        // redraws the rows.
        AppHost host = new AppHost();
        Audio617636 activity = host.launch(null).get();

        // Tapping the second row plays it, so only index 1 gets a label. The strings are compared
        // literally, so they depend on the resources loaded for the test.
        rows(activity).getChildAt(1).performClick();
        host.settle();
        assertEquals(Arrays.asList("", "Playing", ""), column(rows(activity), R.id.track_row_state));

        // Pausing turns the same row's label into Paused and leaves the other two rows blank.
        activity.findViewById(R.id.pause).performClick();
        host.settle();
        assertEquals(Arrays.asList("", "Paused", ""), column(rows(activity), R.id.track_row_state));
    }

    @Test
    public void aLongPressOpensTheRowsContextMenuAndItsChoiceReachesTheScreen() {
        Audio617636 activity = new AppHost().launch(null).get();

        // Long-pressing the third row opens its menu, and the menu's title is that track's title.
        rows(activity).getChildAt(2).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Tone E", shadowOf(menu).getTitle().toString());
        ListView items = menu.getListView();
        // The share entry is expected to be the last one in the menu.
        int last = items.getCount() - 1;
        assertEquals(activity.getString(R.string.audio_context_menu_share), items.getAdapter().getItem(last).toString());
        shadowOf(menu).clickOnItem(last);

        // Choosing share starts an ACTION_SEND activity whose text is "Listening to " followed by
        // the title.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone E", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
