/*
 * Tests the playlist manager service that loads, expands and saves the screen's list. It checks
 * the manager's local broadcasts, the saved JSON file, the status the manager stores, and the rows
 * and refresh progress the screen shows. Helpers read the rows from the view tree, reach the
 * refresh menu item through reflection, and write a saved file whose timestamp is moved back in
 * time. Every test shares one AppHost and calls settle so the manager's queued work has run before
 * it checks.
 */
package com.evrazo.babk.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String FILE = "Audio617636_playlist.json";
    /**
     * Prefix of the manager's action and broadcast names.
     */
    private static final String PM = "com.example.babk.music.Audio617636.PlaylistManager.";
    /**
     * Prefix of the extras its broadcasts carry, such as STATUS.
     */
    private static final String EXTRA = "com.example.babk.music.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private List<String> tones;

    @Before
    public void setUp() {
        // The titles the screen shows when the list is built or expanded from the resource arrays.
        tones = Arrays.asList(app.getResources().getStringArray(R.array.Audio617636_track_titles));
    }

    // the rows on screen: a title, with "/" and the state of the current track
    private static void rows(View v, List<String> out) {
        // Walks the tree depth first. A title starts a new row, and a non-empty state is appended
        // to the last row, as in "Saved E/" followed by the current-track text. A state therefore
        // has to come after its title in child order.
        if (v.getId() == R.id.track_row_title)
            out.add(((TextView) v).getText().toString());
        else if (v.getId() == R.id.track_row_state && ((TextView) v).length() > 0)
            out.set(out.size() - 1, out.get(out.size() - 1) + "/" + ((TextView) v).getText());
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                rows(((ViewGroup) v).getChildAt(i), out);
    }

    private static List<String> rows(Audio617636 activity) {
        List<String> out = new ArrayList<>();
        rows(activity.findViewById(R.id.recycler), out);
        return out;
    }

    // the options menu's refresh item, whose action view is the progress
    private static MenuItem refresh(Audio617636 activity) throws Exception {
        // Reads the activity's private refreshMenuItem field; it is null when the screen has no
        // refresh item.
        Field field = Audio617636.class.getDeclaredField("refreshMenuItem");
        field.setAccessible(true);
        return (MenuItem) field.get(activity);
    }

    private PlaylistStatus status() {
        return Audio617636_PlaylistManager.loadStatus(app);
    }

    // a saved two-track list whose second track is current, saved ageMillis ago
    private void saveFile(long ageMillis) throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio617636/playlist_0", null);
        expander.setTracks(new String[] { "tone_c.wav", "tone_e.wav" }, new String[] { "Saved C", "Saved E" },
                new String[] { "", "" }, new String[] { "audio", "audio" });
        Playlist playlist = expander.build();
        // Marks the second track current, so the screen shows the current-track state on "Saved
        // E".
        playlist.currentTrack = 1;
        new Playlist.PlaylistFile(playlist).save(app, FILE);
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Moves the saved time back by the given age; 25 * 3600 * 1000 is 90,000,000 ms, or 25
        // hours.
        json.put("timestamp", json.getLong("timestamp") - ageMillis);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
    }

    private void listen(String action, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter(PM + "broadcast." + action);
        // Adds the default category so that broadcasts carrying it still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @Test
    public void firstStartExpandsTheArraysShowsProgressAndSaves() throws Exception {
        // host.launch's steps, with a look at the screen once the activity has taken NOT_LOADED
        final Audio617636 activity = Robolectric.buildActivity(Audio617636.class).setup().get();
        final List<String> seen = new ArrayList<>();
        listen("PLAYLIST_NOT_LOADED", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Records, at the moment NOT_LOADED arrives, the broadcast status, whether the
                    // progress is showing and the stored status. The test expects "NOT_FOUND true
                    // NOT_FOUND".
                    seen.add(intent.getStringExtra(EXTRA + "STATUS") + " " + refresh(activity).isActionViewExpanded()
                            + " " + status());
                } catch (Exception e) {
                    // Reflection errors are thrown as assertion failures so that they fail the
                    // test.
                    throw new AssertionError(e);
                }
            }
        });
        host.settle();

        assertEquals(Arrays.asList("NOT_FOUND true NOT_FOUND"), seen);
        assertEquals(tones, rows(activity));
        assertFalse(refresh(activity).isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, FILE);
        // Compares the saved items with the list the manager holds in memory.
        assertEquals(Audio617636_PlaylistManager.getCurrentPlaylist().items, new Playlist(file, app).items);
    }

    @Test
    public void freshFileShowsTheSavedListAndRefreshExpandsAgain() throws Exception {
        saveFile(0);
        Audio617636 activity = host.launch(null).get();
        // A file saved just now is shown as it stands, with its current track marked.
        assertEquals(Arrays.asList("Saved C", "Saved E/" + app.getString(R.string.track_current)), rows(activity));

        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Choosing refresh shows the progress at once, before any queued work runs; settle then
        // clears it once the list is expanded and saved again.
        assertTrue(refresh(activity).isActionViewExpanded());
        host.settle();
        assertFalse(refresh(activity).isActionViewExpanded());
        assertEquals(tones, rows(activity));
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void fileOlderThanADayIsExpandedAgain() throws Exception {
        // The test expects a file saved 25 hours ago to be expanded from the arrays again, and the
        // file then holds three tracks instead of the two that were saved.
        saveFile(25 * 3600 * 1000L);
        Audio617636 activity = host.launch(null).get();
        assertEquals(tones, rows(activity));
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, FILE);
        assertEquals(3, new Playlist(file, app).size());
    }

    @Test
    public void leavingTheScreenSavesAndComingBackReloads() throws Exception {
        ActivityController<Audio617636> controller = host.launch(null);
        // One click sets repeat to ONE_TRACK, and leaving the screen must save that to the file.
        controller.get().findViewById(R.id.indicator_repeat).performClick();
        controller.pause().stop();
        host.settle();
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, FILE);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, new Playlist(file, app).repeatMode);

        // the saved file changes while the screen is away; onRestart loads it again
        saveFile(0);
        controller.restart().resume();
        host.settle();
        assertEquals(Arrays.asList("Saved C", "Saved E/" + app.getString(R.string.track_current)), rows(controller.get()));
    }

    @Test
    public void managerErrorPaths() throws Exception {
        final List<String> seen = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Keeps only the text after the last dot of the action, so the manager's ERROR
                // broadcast is recorded as "ERROR".
                seen.add(action.substring(action.lastIndexOf('.') + 1) + " " + intent.getStringExtra(EXTRA + "STATUS"));
            }
        };
        listen("PLAYLIST_NOT_LOADED", receiver);
        listen("ERROR", receiver);

        // no file name
        app.startService(Audio617636_PlaylistManager.createLoadIntent(app, null));
        host.settle();
        // an unreadable file
        Files.write(app.getFileStreamPath(FILE).toPath(), "{\"timestamp\":".getBytes("UTF-8"));
        app.startService(Audio617636_PlaylistManager.createLoadIntent(app, FILE));
        host.settle();
        // a CANCEL taken before the queued load runs
        app.startService(new Intent(PM + "action.CANCEL", null, app, Audio617636_PlaylistManager.class));
        app.startService(Audio617636_PlaylistManager.createLoadIntent(app, FILE));
        host.settle();
        // nothing to expand: no playlist in memory
        app.startService(new Intent(PM + "action.EXPAND", null, app, Audio617636_PlaylistManager.class));
        host.settle();

        // One broadcast per case, in order: no file name, unreadable file, cancelled load, nothing
        // to expand. The stored status keeps the last one.
        assertEquals(Arrays.asList("ERROR ERROR_LOADING", "PLAYLIST_NOT_LOADED ERROR_LOADING",
                "ERROR CANCELLED_LOADING", "ERROR ERROR_EXPANDING"), seen);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
    }

    @Test
    public void notExpandableBuildsTheListFromTheArrays() throws Exception {
        // With expansion turned off in preferences, the screen builds its rows from the arrays,
        // has no refresh item, leaves the status UNKNOWN and writes no file.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("expand_playlists", false).commit();
        Audio617636 activity = host.launch(null).get();
        assertEquals(tones, rows(activity));
        assertNull(refresh(activity));
        assertEquals(PlaylistStatus.UNKNOWN, status());
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    /**
     * Collects the fields compared by the round-trip test into one list, so a single assertEquals
     * checks them all.
     */
    private static List<Object> fields(Playlist p) {
        return Arrays.asList(p.id, p.type, p.title, p.folder, p.shuffleMode, p.currentTrack, p.repeatMode,
                p.lastUpdated, p.items, p.shuffleOrder, p.baseUrl, p.directory, p.name, p.parent);
    }

    @Test
    public void fileRoundTripKeepsEveryField() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "music");
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.baseUrl = "base/";
        expander.directory = "dir";
        expander.name = "name";
        expander.parent = "parent";
        // Covers a null and an empty description and a live_stream entry, together with artist,
        // album and year set after the build.
        expander.setTracks(new String[] { "a.mp3", "b.mp3", "https://radio.invalid/live" },
                new String[] { "A", "B", "Radio" }, new String[] { "about A", null, "" },
                new String[] { "audio", "audio", "live_stream" });
        Playlist playlist = expander.build();
        playlist.title = "Title";
        playlist.currentTrack = 2;
        playlist.items.get(0).artist = "Artist";
        playlist.items.get(0).album = "Album";
        playlist.items.get(0).year = "2001";
        Playlist.PlaylistFile saved = new Playlist.PlaylistFile(playlist);
        saved.save(app, "round.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "round.json");
        // The timestamp read back must be the one written, not the time of loading.
        assertEquals(saved.timestamp, file.timestamp);
        assertEquals(fields(playlist), fields(new Playlist(file, app)));
    }
}
