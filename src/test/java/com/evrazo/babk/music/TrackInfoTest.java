/*
 * Robolectric tests of the track-info dialog that the activity opens from a track's context menu.
 * Each test saves a one-track playlist file, launches the activity through AppHost, picks the menu
 * item and reads the newest dialog from ShadowDialog. Remote tracks point at a local HttpServer
 * whose /7.html path serves whatever string is in the page field. Tags come from
 * ShadowMediaMetadataRetriever entries keyed by URI or data source. The tests check which rows are
 * shown or hidden, that the info survives a recreated activity, how a live-stream status page is
 * parsed, the fallbacks for a dead server or a malformed page, and what cancelling the progress
 * dialog does.
 */
package com.evrazo.babk.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final AppHost host = new AppHost();
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads it while the test thread writes it.
     */
    private volatile String page;
    /**
     * Kept so aRotationKeepsTheShownInfo can recreate the launched activity.
     */
    private ActivityController<Audio617636> controller;

    @After
    public void stopServer() {
        // Only tests that call streamServer set this.
        // streamWithoutStatusShowsTheTrackTitleAndNoStreamSection stops its own server and clears
        // the field, so nothing is stopped here.
        if (server != null)
            server.stop(0);
    }

    // a stream server on 127.0.0.1 answering /7.html with the current page; returns a stream URI
    private String streamServer() throws IOException {
        // Port 0 lets the system pick a free port, which getAddress reads back for the URI;
        // backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The page is read on every request, so a test can change it between fetches, as
            // pagesThatAreNotAStatusGiveEmptyMetadata does.
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // Passing the exact body size sends the response with a fixed Content-Length rather
            // than chunked.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Only /7.html has a context, so a request for /stream (or /stream.mp3) itself gets
        // HttpServer's 404.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    // the screen showing one track, saved as the playlist file the launch loads
    private Audio617636 launch(String uri, String type) throws IOException {
        // The four parallel arrays give one entry each: the URI, the playlist title, an empty
        // string and the type.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio617636/playlist_0", null);
        expander.setTracks(new String[] {uri}, new String[] {"Track title"}, new String[] {""}, new String[] {type});
        // This must happen before host.launch, since the launch is what reads this file.
        new Playlist.PlaylistFile(expander.build()).save(RuntimeEnvironment.getApplication(), "Audio617636_playlist.json");
        controller = host.launch(null);
        return controller.get();
    }

    // "track info" of the context menu for the first track
    private static void chooseTrackInfo(Audio617636 activity) {
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    /**
     * The dialog is read only after settling, because chooseTrackInfo first shows a progress
     * dialog (see cancellingTheProgressCancelsTheTask).
     */
    private Dialog trackInfo(Audio617636 activity) {
        chooseTrackInfo(activity);
        host.settle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static int visibility(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility();
    }

    @Test
    public void assetTrackInfoShowsTheTagsAndHidesEmptyRows() throws Exception {
        // Every file descriptor maps to the key "asset", so a retriever opened on an asset
        // descriptor finds the metadata added below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged artist");

        Dialog dialog = trackInfo(launch("tone_a.wav", "audio"));

        assertEquals("Tagged title", text(dialog, R.id.title_text));
        assertEquals("Tagged artist", text(dialog, R.id.artist_text));
        assertEquals(View.VISIBLE, visibility(dialog, R.id.artist_heading));
        // Rows without a tag, and the stream and description sections, must be GONE rather than
        // INVISIBLE so that they take no room.
        for (int id : new int[] {R.id.album_heading, R.id.album_text, R.id.year_heading, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text})
            assertEquals(View.GONE, visibility(dialog, id));
    }

    @Test
    public void aRotationKeepsTheShownInfo() throws Exception {
        String uri = streamServer() + ".mp3";
        // Keyed by the URI string, so the remote path finds it without any file descriptor
        // transform.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote album");
        Dialog shown = trackInfo(launch(uri, "audio"));
        // Clearing the retriever before recreation shows that the album shown afterwards comes
        // from state kept across the rotation, not from a second read.
        ShadowMediaMetadataRetriever.reset();

        controller.recreate();
        host.settle();
        // the framework shows the managed dialog again after a rotation; Robolectric's shadow does not
        controller.get().showDialog(2);

        Dialog dialog = ShadowDialog.getLatestDialog();
        // A different instance proves that the recreated activity built the dialog again rather
        // than reusing the old one.
        assertNotSame(shown, dialog);
        assertEquals("Remote album", text(dialog, R.id.album_text));
    }

    @Test
    public void remoteTrackInfoReadsItsTagsAndFallsBackToThePlaylistTitle() throws Exception {
        String uri = streamServer() + ".mp3";
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote album");

        Dialog dialog = trackInfo(launch(uri, "audio"));

        // No title tag was added, so the playlist title is shown; no artist tag was added either,
        // so that row is hidden.
        assertEquals("Track title", text(dialog, R.id.title_text));
        assertEquals("Remote album", text(dialog, R.id.album_text));
        assertEquals(View.GONE, visibility(dialog, R.id.artist_text));
    }

    @Test
    public void liveStreamInfoShowsTheServerStatus() throws Exception {
        // The song title holds a comma and is expected whole. The expected text pairs 3 with 2 in
        // the current-listeners line, takes 10 as peak, 100 as maximum and 128 as bitrate, and
        // shows the status as online.
        page = "<html><body>3,1,10,100,2,128,Song, with a comma</body></html>";
        Audio617636 activity = launch(streamServer(), "live_stream");

        Dialog dialog = trackInfo(activity);

        // The expected text is joined with the JVM's line separator.
        String nl = System.getProperty("line.separator");
        assertEquals("Track title" + nl + nl + "Song, with a comma", text(dialog, R.id.title_text));
        assertEquals(activity.getString(R.string.metadata_status_online) + nl
                + activity.getString(R.string.metadata_current_listeners, 3, 2) + nl
                + activity.getString(R.string.metadata_peak_listeners, 10) + nl
                + activity.getString(R.string.metadata_max_listeners, 100) + nl
                + activity.getString(R.string.metadata_bitrate, 128), text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void streamWithoutStatusShowsTheTrackTitleAndNoStreamSection() throws Exception {
        // The port is taken and then released, so the URI points at a closed port and the status
        // fetch fails.
        String uri = streamServer();
        server.stop(0);
        // Cleared so the @After method does not stop the server a second time.
        server = null;

        Dialog dialog = trackInfo(launch(uri, "live_stream"));

        assertEquals("Track title", text(dialog, R.id.title_text));
        assertEquals(View.GONE, visibility(dialog, R.id.shoutcast_text));
    }

    @Test
    public void pagesThatAreNotAStatusGiveEmptyMetadata() throws Exception {
        String uri = streamServer();
        // One page has too few fields and one has a non-number among the numbers; both must give
        // the very StreamMetadata.empty() instance, hence assertSame.
        for (String bad : new String[] {"<html><body>3,1,10</body></html>", "<html><body>3,1,x,100,2,128,Song</body></html>"}) {
            page = bad;
            // An array cell, so the callback lambda can store its result.
            StreamMetadata[] result = new StreamMetadata[1];
            new StreamInfoTask(metadata -> result[0] = metadata).execute(uri);
            host.settle();
            // The bad page is the failure message, naming which input failed.
            assertSame(bad, StreamMetadata.empty(), result[0]);
        }
    }

    @Test
    public void cancellingTheProgressCancelsTheTask() throws Exception {
        Audio617636 activity = launch("tone_a.wav", "audio");
        chooseTrackInfo(activity);
        // Before settling, the latest dialog is the progress dialog.
        Dialog progress = ShadowDialog.getLatestDialog();

        progress.cancel();
        // Dialog.cancel delivers its cancel listener through a message on the main looper, so
        // idling runs it before settling.
        shadowMainLooper().idle();
        host.settle();

        // No info dialog replaced the progress dialog once the task was cancelled, and the
        // progress dialog is closed.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }
}
