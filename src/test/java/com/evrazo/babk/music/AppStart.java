package com.evrazo.babk.music;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app here, with Robolectric as its host (README: `mvn -B -q test -Dtest=AppStart`):
 * launches Audio617636 from the manifest, runs its services through AppHost, and prints what the
 * screen shows. Not a test: surefire runs only *Test classes on its own.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        // No intent: the activity starts as in a plain launch.
        Activity screen = new AppHost().launch(null).get();
        System.out.println("== " + screen.getTitle() + " ==");
        // The rows sit in the recycler's one child.
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // The state column is empty for every row but the current one.
            System.out.println((i + 1) + ". " + text(row, R.id.track_row_title) + " " + text(row, R.id.track_row_state));
        }
        System.out.println("now playing: " + text(screen.getWindow().getDecorView(), R.id.track_title));
        // The play button shows only while nothing plays.
        System.out.println(screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "[play]" : "[pause]");
        System.out.println(text(screen.getWindow().getDecorView(), R.id.time_current) + " / "
                + text(screen.getWindow().getDecorView(), R.id.time_total));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
