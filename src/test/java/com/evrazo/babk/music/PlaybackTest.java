/*
 * Drives the music screen and its playback service end to end: each test launches the activity
 * through AppHost, then acts on it by clicking views, options menu items or context menu items.
 * After each action, host.settle or host.advance runs the queued work before the test checks both
 * the service's state and what the screen shows. The helpers all use the fields that launch sets,
 * so launch must come first in every test. Timing rests on the shadow media player and the
 * scheduler that host.advance moves forward. The tests expect every track to last 5000 ms.
 */
package com.evrazo.babk.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Id of the list the screen shows; the load test builds a copy and a play intent with this id
     * so that both count as this screen's list.
     */
    private static final String ID = "Audio617636/playlist_0";
    private final Context ctx = RuntimeEnvironment.getApplication();
    private AppHost host;
    private ActivityController<Audio617636> screen;
    private Audio617636 activity;
    private AudioService service;

    /**
     * Each call builds a fresh AppHost and activity, so a second call starts over; the shuffle
     * test relies on stored settings outliving it.
     */
    private void launch() {
        host = new AppHost();
        screen = host.launch(null);
        activity = screen.get();
        service = host.service(AudioService.class);
    }

    /**
     * Passes the file names for all three string arrays, so each name is both the uri and the
     * title of its track, and every track is typed audio.
     */
    private static Playlist list(String id, String folder, String... files) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, folder);
        String[] types = new String[files.length];
        Arrays.fill(types, "audio");
        expander.setTracks(files, files, files, types);
        return expander.build();
    }

    /**
     * Rows are counted inside the recycler's first child; the settle afterwards lets the playback
     * started by the click run.
     */
    private void tapRow(int row) {
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(row).performClick();
        host.settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.settle();
    }

    /**
     * The RoboMenuItem's item id carries the row index and its group id picks the action; in these
     * tests 14 plays, 15 resumes, 16 pauses, 17 stops and 4 shares.
     */
    private void context(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * The service's current item must also carry the uri of the list entry at that index, so a
     * current item left over from an earlier track fails the check.
     */
    private void assertPlaying(int index) {
        assertTrue(service.isPlaying());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        assertEquals(service.getPlaylist().getUri(index), service.getCurrentItem().uri);
    }

    /**
     * Each call takes the next started activity off the queue, so two shares need two calls.
     */
    private String sharedText() {
        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Row 1 is tone_c.wav; 5000 ms is shown as 0:05 and 2500 ms as 0:02, so times are cut down to
     * whole seconds.
     */
    @Test
    public void tappingATrackRowPlaysIt() {
        launch();
        tapRow(1);

        assertPlaying(1);
        assertEquals("tone_c.wav", service.getCurrentItem().uri);
        assertEquals("Tone C", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(5000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:05", text(R.id.time_total));
        host.advance(2500);
        assertEquals("0:02", text(R.id.time_current));
    }

    /**
     * After 1000 ms of play, pausing makes the current time blink every 500 ms: hidden at 500 ms,
     * shown again at 1000 ms.
     */
    @Test
    public void playPauseStopSeekAndThePausedBlink() {
        launch();
        tapRow(0);
        host.advance(1000);

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        host.advance(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        host.advance(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        // off screen the blink stops; back on screen it goes on
        screen.pause().stop();
        host.advance(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        screen.start().resume();
        host.advance(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));

        // play resumes the paused track where it stopped (the clock drifts by some ms)
        click(R.id.play);
        // Dividing by 1000 lets the check pass anywhere from 1000 to 1999 ms.
        assertPlaying(0);
        assertEquals(1, service.getPosition() / 1000);
        host.advance(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag to 3000 ms would, which must
        // seek the service and update the label.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        host.settle();
        assertEquals(3, service.getPosition() / 1000);
        assertEquals("0:03", text(R.id.time_current));

        menu(R.id.stop);
        assertTrue(service.isStopped());
        // A stopped service reports -1 as its position rather than 0.
        assertEquals(-1, service.getPosition());
        assertEquals(View.VISIBLE, visibility(R.id.play));

        // From stopped, group 14 starts row 2; after one second group 16 pauses it, group 15
        // resumes it at one second in, and group 17 stops it.
        context(14, 2);
        assertPlaying(2);
        host.advance(1000);
        context(16, 2);
        assertTrue(service.isPaused());
        context(15, 2);
        assertPlaying(2);
        assertEquals(1, service.getPosition() / 1000);
        context(17, 2);
        assertTrue(service.isStopped());
    }

    @Test
    public void previousAndNextMoveTheServiceOnlyWhenItPlaysThisList() {
        launch();
        tapRow(0);
        click(R.id.next);
        assertPlaying(1);
        // From track 1, the first prev goes to 0 and the second wraps round to the last track, 2.
        click(R.id.prev);
        click(R.id.prev);
        assertPlaying(2);
        menu(R.id.stop);

        // another list plays: this screen ignores the service's broadcasts and its arrows only
        // move its own selection
        Playlist mine = service.getPlaylist();
        Playlist other = list("other", null, "tone_a.wav");
        service.setPlaylist(other);
        // Starts the service directly with its play action, as another screen would, without going
        // through this activity.
        ctx.startService(new Intent(service.getPlayAction(), null, ctx, AudioService.class));
        host.settle();
        assertPlaying(0);
        assertEquals("", text(R.id.track_title));
        assertEquals(View.GONE, visibility(R.id.pause));

        click(R.id.next);
        assertEquals(0, mine.getCurrentIndex());
        assertSame(other, service.getPlaylist());
        assertPlaying(0);
    }

    /**
     * With repeat off, track 1 ending at 5000 ms moves on to 2, and track 2 ending stops the
     * service because it is the last track.
     */
    @Test
    public void atATracksEndTheServiceGoesOnAsTheRepeatModeSays() {
        launch();
        tapRow(1);
        host.advance(5000);
        assertPlaying(2);
        host.advance(5000);
        assertTrue(service.isStopped());

        menu(R.id.repeat_mode_single);
        tapRow(0);
        host.advance(5000);
        // Single repeat plays track 0 again when it ends.
        assertPlaying(0);

        menu(R.id.repeat_mode_all);
        tapRow(2);
        host.advance(5000);
        // Repeat all wraps from the last track, 2, back to 0.
        assertPlaying(0);

        menu(R.id.shuffle_mode_on);
        // In shuffle mode the service follows shuffleOrder. Starting from the entry at position 2,
        // the next entries played are those at positions 0 and 1, so the shuffle order wraps as
        // well while repeat all is still on.
        List<Integer> order = service.getPlaylist().shuffleOrder;
        tapRow(order.get(2));
        host.advance(5000);
        assertPlaying(order.get(0));
        host.advance(5000);
        assertPlaying(order.get(1));
    }

    @Test
    public void shuffleAndRepeatTogglesAreStoredAndRestored() {
        launch();
        // Each click on the repeat indicator moves it one step through the cycle off, current
        // song, all songs and back to off, and shows a toast for the new mode.
        click(R.id.indicator_shuffle);
        assertEquals(ctx.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(ctx.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(ctx.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // A fresh launch must find both modes as they were left.
        launch();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(ctx.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    @Test
    public void shareSendsListeningToTextAndGoToCurrentTrackShowsItsToast() {
        launch();
        tapRow(1);
        // The menu share uses the playing track, Tone C; group 4 on row 2 shares that row's title
        // instead.
        menu(R.id.share);
        assertEquals("Listening to Tone C", sharedText());
        context(4, 2);
        assertEquals("Listening to Tone E", sharedText());
        menu(R.id.goto_current_track);
        // The test expects the no_current_track toast in this state.
        assertEquals(ctx.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLoadedListKeepsTheSessionAndAPlayForAnotherListWaitsForIt() {
        launch();
        tapRow(1);
        // The copy holds the same tracks in a new order, so tone_c.wav, which was row 1, is index
        // 2 here.
        Playlist copy = list(ID, null, "tone_e.wav", "tone_a.wav", "tone_c.wav");
        // The copy has the same id as the playing list, so it replaces that list in the service.
        // Playback carries on with tone_c.wav at its new index, and the copy's playerState shows
        // Playing.
        AudioService.onPlaylistExpanded(copy);
        host.settle();
        assertSame(copy, service.getPlaylist());
        assertPlaying(2);
        assertEquals(AudioService.State.Playing, copy.playerState);

        // the service plays another list; a play for this one loads it, then plays its track
        service.setPlaylist(list("other", null, "tone_a.wav"));
        Intent play = new Intent(service.getPlayAction(), null, ctx, AudioService.class);
        // The play intent names a track index, a playlist id and a pending intent that loads that
        // list from the saved file.
        play.putExtra("com.example.babk.music.extra.TRACK_INDEX", 2);
        play.putExtra("com.example.babk.music.extra.PLAYLIST_ID", ID);
        play.putExtra("com.example.babk.music.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(ctx, 1,
                Audio617636_PlaylistManager.createLoadIntent(ctx, "Audio617636_playlist.json"), 0));
        ctx.startService(play);
        host.settle();
        assertEquals(ID, service.getPlaylist().id);
        assertPlaying(2);
        assertEquals("tone_e.wav", service.getCurrentItem().uri);
        assertEquals("Tone E", text(R.id.track_title));
    }

    @Test
    public void remoteTracksStreamOrPlayTheCachedFileAndUnplayableTracksStopWithAnError() throws Exception {
        // Port 0 makes the system pick a free port, and the base URL is built from that port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Saves a list with folder sounds whose tracks are a streamed URL, a URL with a cached
        // copy and an asset, so launch shows these three rows.
        new Playlist.PlaylistFile(list(ID, "sounds", base + "s.mp3", base + "c.mp3", "tone_a.wav"))
                .save(ctx, "Audio617636_playlist.json");
        // Duration 5000 ms with no preparation delay; the player reports an error with what 1 and
        // extra 0 once 1000 ms have played.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(5000, 0);
        failing.scheduleErrorAtOffset(1000, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "s.mp3"), failing);
        launch();

        tapRow(0);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        host.advance(1000);
        // The error stops the service and puts the failing uri in the title.
        assertTrue(service.isStopped());
        assertEquals("Unable to play " + base + "s.mp3", text(R.id.track_title));

        // An empty file in the cache directory stands for the downloaded copy of c.mp3.
        File file = new File(ctx.getCacheDir(), "c.mp3");
        assertTrue(file.createNewFile());
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // The cache map is keyed by the remote URL; marking it downloaded makes the service play
        // the local path instead of streaming.
        cache.setPath(base + "c.mp3", file.getPath());
        cache.setDownloaded(base + "c.mp3", true);
        tapRow(1);
        assertPlaying(1);
        assertTrue(!service.isStreaming());

        // an asset is looked up in the playlist's folder
        tapRow(2);
        // The test expects no tone_a.wav in the sounds folder, so the service stops and shows play
        // again.
        assertTrue(service.isStopped());
        assertEquals("Unable to play tone_a.wav", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        server.stop(0);
    }
}
