/*
 * Tests the audio cache end to end under Robolectric. A local HttpServer serves the tracks,
 * launch() saves them as the playlist file the screen loads, and choose() hands context-menu picks
 * straight to the activity. AppHost.settle() then runs the services until every download, save or
 * load has finished. The assertions read the results back through AudioCacheService and its
 * AudioCacheMap, and check the files in the cache directory and in the app's files. JUnit builds a
 * new instance for each test, so each test gets its own AppHost and its own server on a free port,
 * stopped afterwards.
 */
package com.evrazo.babk.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The stored file is compared byte for byte with this array, so it must hold the same bytes
     * the server sends.
     */
    private static final byte[] AUDIO = new byte[50000];
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Made for each test instance; its constructor clears the process-wide playlist and cache
     * registry before anything else runs.
     */
    private final AppHost host = new AppHost();
    private HttpServer server;
    /**
     * The server's address with a trailing slash; a track's URI is base plus its name, and cache
     * entries are keyed by that full URI.
     */
    private String base;

    // a server on 127.0.0.1: page.mp3 is an HTML page, missing.mp3 a 404, any other name audio;
    // slow.mp3 answers after 300 ms, so a cancel reaches its download first
    @Before
    public void startServer() throws IOException {
        Arrays.fill(AUDIO, (byte) 7);
        // Port 0 lets the system pick a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler serves every path and chooses its answer by the end of the name.
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath();
            if (name.endsWith("slow.mp3")) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            boolean page = name.endsWith("page.mp3");
            // For page.mp3 the name still ends in .mp3; only the body and the Content-Type differ,
            // so a refusal has to come from the type.
            byte[] body = page ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // The length is sent up front, and missing.mp3 still gets a body with its 404.
            exchange.sendResponseHeaders(name.endsWith("missing.mp3") ? 404 : 200, body.length);
            // Closing the body stream ends the exchange, which is what lets the client's read
            // finish.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    // the screen showing the server's tracks, saved as the playlist file the launch loads
    private ActivityController<Audio617636> launch(String... names) throws IOException {
        // The parallel arrays give track i the URI base + names[i]; each name also fills both text
        // columns, and every type is "audio".
        String[] uris = new String[names.length], types = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            uris[i] = base + names[i];
            types[i] = "audio";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio617636/playlist_0", null);
        expander.setTracks(uris, names, names, types);
        // The file is written before the launch, so the screen loads these server tracks.
        new Playlist.PlaylistFile(expander.build()).save(app, "Audio617636_playlist.json");
        return host.launch(null);
    }

    // a context menu item of the track at index
    private static void choose(Audio617636 activity, int group, int index) {
        // The item id carries the track index and the group id picks the action; the activity is
        // called directly, without opening a menu.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private AudioCacheService cache() {
        // The same instance for the whole test: AppHost creates it on first use and also bound it
        // to the activity.
        return host.service(AudioCacheService.class);
    }

    private CacheItem.Status state(String name) {
        // Looks the state up by full URI, the same key the downloads use.
        return cache().cache.getState(base + name);
    }

    @Test
    public void downloadingATrackStoresItAndANewServiceLoadsItBack() throws Exception {
        // Two tracks, so a second download can be requested for index 1 while offline and again
        // once back online.
        Audio617636 activity = launch("track.mp3", "next.mp3").get();
        // The settle() after this pick runs the queued download and the save that follows it.
        choose(activity, 12, 0);
        host.settle();

        AudioCacheService service = cache();
        String uri = base + "track.mp3", path = service.getPath(uri);
        assertTrue(service.isDownloaded(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, state("track.mp3"));
        // The file sits directly in the service's directory, and the next line checks it holds the
        // full 50000 bytes.
        assertEquals(service.getDirectory(), new File(path).getParent());
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // a repeat request for it and one made offline queue nothing and leave no notification up
        choose(activity, 12, 0);
        // The current network is kept so it can be restored after the offline request.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the app counts as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        choose(activity, 12, 1);
        host.settle();
        // Nothing was queued by the repeat pick or the offline one, so no foreground notification
        // stays up.
        assertTrue(shadowOf(service).isForegroundStopped());
        // a download that follows is still written to the cache file
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Back online, the pick for index 1 downloads next.mp3, which the reloaded service still
        // knows at the end.
        choose(activity, 12, 1);
        host.settle();
        assertTrue(shadowOf(service).isForegroundStopped());
        // a change made after the saver wrote the file, before its result arrives, is still saved
        // by a save that runs only when something changed
        service.save("audio_cache.dat");
        // The save intent that service.save just started is taken off the queue and handled here,
        // synchronously, so the file is written before the change below.
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(shadowOf(app).getNextStartedService());
        // The pause makes the following status change later than the write that has just happened.
        Thread.sleep(5);
        service.setStatus(uri, CacheItem.Status.PAUSED);
        host.settle();
        // This save runs only if something changed, and the PAUSED status is such a change, so it
        // is written; the PAUSED check at the end depends on it.
        app.startService(new Intent("com.example.babk.music.AudioCache.action.SAVE_CACHE", null, app,
                AudioCacheService.class).putExtra("com.example.babk.music.extra.ONLY_IF_CHANGED", true));
        host.settle();

        // a new process: a new service instance loads the cache file
        service.onDestroy();
        // The registry entry is dropped as well, so the new instance has to read audio_cache.dat
        // from disk instead of reusing the map in memory.
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.switchCache("audio_cache.dat", false);
        host.settle();
        // A path and state that match the old ones prove the file held both entries and the later
        // status change.
        assertTrue(next.isDownloaded(uri));
        assertEquals(path, next.getPath(uri));
        assertTrue(next.isDownloaded(base + "next.mp3"));
        assertEquals(CacheItem.Status.PAUSED, next.cache.getState(uri));
    }

    @Test
    public void openingTheScreenLoadsTheSharedCacheAndMergesTheScreensOwn() throws Exception {
        // The first argument is the map's capacity; 8 is more than these few entries, so nothing
        // is evicted.
        AudioCacheMap shared = new AudioCacheMap(8, null), own = new AudioCacheMap(8, null);
        shared.setStatus("http://host/shared.mp3", CacheItem.Status.STOPPED);
        own.setProgress("http://host/own.mp3", 1234);
        // Both files exist before the launch: the shared file under the name the service uses, and
        // the screen's own file under the screen's name.
        shared.writeTo(app.getFileStreamPath("audio_cache.dat"));
        own.writeTo(app.getFileStreamPath("Audio617636_cache.dat"));

        // This is AppHost.launch, not the helper above, so no playlist file is written for this
        // test.
        host.launch(null);

        AudioCacheService service = cache();
        assertEquals("audio_cache.dat", service.currentKey);
        // assertSame shows that the service works on the registry's map itself, not on a copy.
        assertSame(service.cache, AudioCacheService.getCache("audio_cache.dat"));
        assertEquals(CacheItem.Status.STOPPED, service.cache.getState("http://host/shared.mp3"));
        // The screen's entry was merged into the shared map with its progress of 1234.
        assertEquals(1234, service.getItem("http://host/own.mp3").progress);
        // the screen's own file is gone and remembered as not found, so it is not loaded again
        assertFalse(app.getFileStreamPath("Audio617636_cache.dat").exists());
        assertNull(AudioCacheService.getCache("Audio617636_cache.dat"));
        assertTrue(AudioCacheService.isLoaded(service, "Audio617636_cache.dat"));

        // a load of another cache file ends when it is read, so a later load reads it again
        Intent load = new Intent("com.example.babk.music.AudioCache.action.LOAD_CACHE", null, app,
                AudioCacheService.class).putExtra("com.example.babk.music.extra.FILENAME", "other.dat");
        // Two rounds with different progress values: the second round only sees 5678 if the first
        // load left other.dat free to be read again.
        for (int progress : new int[] {1234, 5678}) {
            own.setProgress("http://host/own.mp3", progress);
            own.writeTo(app.getFileStreamPath("other.dat"));
            app.startService(load);
            host.settle();
            // getCache returns the map held in the registry for that file name.
            assertEquals(progress, AudioCacheService.getCache("other.dat").getItem("http://host/own.mp3").progress);
        }
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
        // After the pick for the only track, the checks below expect it to be downloaded and then
        // played.
        choose(launch("track.mp3").get(), 11, 0);
        host.settle();

        // The same AudioService instance that AppHost bound to the activity.
        AudioService player = host.service(AudioService.class);
        assertTrue(cache().isDownloaded(base + "track.mp3"));
        assertTrue(player.isPlaying());
        // Not streaming shows that playback uses the stored file, not the URI.
        assertFalse(player.isStreaming());
    }

    @Test
    public void refusedTypesHttpErrorsAndBeingOfflineStoreNothing() throws Exception {
        // The page is refused because of its HTML content type, and this pick and the DOWNLOAD
        // below both run in the settle().
        choose(launch("page.mp3").get(), 12, 0);
        // the service's own DOWNLOAD action
        app.startService(new Intent("com.example.babk.music.AudioCache.action.DOWNLOAD", null, app,
                AudioCacheService.class).putExtra("com.example.babk.music.extra.FROM_URI", base + "missing.mp3"));
        host.settle();

        AudioCacheService service = cache();
        assertEquals(CacheItem.Status.ERROR, state("page.mp3"));
        assertEquals(CacheItem.Status.ERROR, state("missing.mp3"));
        assertFalse(service.isDownloaded(base + "page.mp3") || service.isDownloaded(base + "missing.mp3"));
        // The cache directory is empty, so neither failure left a partial file behind.
        assertEquals(0, new File(service.getDirectory()).list().length);

        // Offline, download() refuses at once: it returns false, the state stays NONE and no
        // service is started.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(base + "track.mp3"));
        assertEquals(CacheItem.Status.NONE, state("track.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cancellingAQueuedDownloadEndsItButNotALaterOne() throws Exception {
        // slow.mp3 makes the server wait 300 ms, which leaves time for the cancel to reach the
        // download first.
        Audio617636 activity = launch("slow.mp3").get();
        choose(activity, 12, 0);
        // QUEUED is already set before any settle(), so queuing happens synchronously inside the
        // pick.
        assertEquals(CacheItem.Status.QUEUED, state("slow.mp3"));
        // The cancel is picked before settle(), while the download is still waiting on the server.
        choose(activity, 13, 0);
        host.settle();

        assertEquals(CacheItem.Status.CANCELLED, state("slow.mp3"));
        assertFalse(cache().isDownloaded(base + "slow.mp3"));
        assertEquals(0, new File(cache().getDirectory()).list().length);

        Thread.sleep(5); // a later request: its timestamp is after the cancel's
        // The same request made after the cancel is not treated as cancelled and completes.
        choose(activity, 12, 0);
        host.settle();
        assertTrue(cache().isDownloaded(base + "slow.mp3"));
    }

    @Test
    public void deleteRemovesTheFileAndRewindForgetsThePosition() throws Exception {
        Audio617636 activity = launch("track.mp3").get();
        choose(activity, 12, 0);
        host.settle();
        AudioCacheService service = cache();
        String uri = base + "track.mp3";
        File file = new File(service.getPath(uri));
        // A stored position of 4000 ms, which the next pick must reset.
        service.setProgress(uri, 4000);

        // The reset shows straight away without a settle(), so it happens synchronously in the
        // pick.
        choose(activity, 18, 0);
        assertEquals(0, service.getItem(uri).progress);

        // This pick deletes the file in the service, so the test settles first; the entry then
        // remains with state READY.
        choose(activity, 19, 0);
        host.settle();
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(uri));
        assertEquals(CacheItem.Status.READY, state("track.mp3"));
    }

    @Test
    public void syncTaskForgetsGoneFilesResumesQueuedDownloadsAndMarksThePlayingTrack() throws Exception {
        // The storage state is set before the saved paths are generated and before the launch
        // checks the cache against the disk.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // a cold start: the saved cache is read while the saved playlist loads
        AudioCacheMap saved = new AudioCacheMap(8, null);
        // Both entries are marked downloaded at generated paths, but only kept.mp3's file is
        // actually created below.
        for (String name : new String[] {"gone.mp3", "kept.mp3"}) {
            saved.setPath(base + name, saved.generatePath(name));
            saved.setDownloaded(base + name, true);
        }
        File kept = new File(saved.getPath(base + "kept.mp3"));
        kept.getParentFile().mkdirs();
        kept.createNewFile();
        // An entry with no file, left as QUEUED, which the launch is expected to download again.
        saved.setStatus(base + "queued.mp3", CacheItem.Status.QUEUED);
        saved.writeTo(app.getFileStreamPath("audio_cache.dat"));
        ActivityController<Audio617636> screen = launch("gone.mp3", "kept.mp3", "queued.mp3");

        AudioCacheMap cache = cache().cache;
        // The missing file makes the launch forget gone.mp3: it is no longer downloaded and its
        // state is NONE.
        assertFalse(cache.isDownloaded(base + "gone.mp3"));
        assertEquals(CacheItem.Status.NONE, cache.getState(base + "gone.mp3"));
        assertTrue(cache.isDownloaded(base + "kept.mp3"));
        // queued.mp3 was fetched from the server during the launch's settle() and now has a file.
        assertTrue(cache.isDownloaded(base + "queued.mp3"));
        assertTrue(new File(cache.getPath(base + "queued.mp3")).exists());

        // back on the screen, it binds the cache service again and marks the track playing from
        // its downloaded file
        screen.get().onItemClick(1);
        host.settle();
        // Stopping and restarting the screen makes it bind the cache service again, and the state
        // is checked after that.
        screen.pause().stop();
        screen.start().resume();
        host.settle();
        assertEquals(CacheItem.Status.PLAYING, cache.getState(base + "kept.mp3"));
    }

    @Test
    public void pastCapacityTheOldestGoWithTheirFilesAndTheCacheFileKeepsTheRest() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, with a listener that records every removal as the key followed by whether
        // the file's deletion succeeded.
        AudioCacheMap cache = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        // A real file is created at a generated path so that its deletion can be seen.
        File file = new File(cache.generatePath("http://host/a.mp3"));
        file.getParentFile().mkdirs();
        file.createNewFile();
        cache.setPath("a", file.getPath());
        cache.setDownloaded("a", true);
        // b gets a duration of 5000 with PAUSED and a progress of 1500, all of which must survive
        // the file round trip.
        cache.setDuration("b", 5000, CacheItem.Status.PAUSED);
        cache.setProgress("b", 1500);
        // The third entry goes past the capacity of 2, so the oldest entry, a, is removed and its
        // file is deleted.
        cache.setStatus("c", CacheItem.Status.QUEUED);

        assertFalse(cache.contains("a"));
        assertFalse(file.exists());
        // The listener was called exactly once, for a, and the deletion succeeded.
        assertEquals(Arrays.asList("a true"), deleted);

        File data = app.getFileStreamPath("audio_cache.dat");
        cache.writeTo(data);
        AudioCacheMap read = new AudioCacheMap(2, null);
        // Reading the file back into a new map of the same capacity must keep b and c in the same
        // order.
        read.readFrom(data);
        CacheItem b = read.getItem("b");
        // The order in the list is progress, duration, state, matching 1500, 5000 and PAUSED.
        assertEquals(Arrays.asList(1500, 5000, CacheItem.Status.PAUSED), Arrays.asList(b.progress, b.duration, b.state));
        assertEquals(CacheItem.Status.QUEUED, read.getState("c"));
        // still oldest first: one more entry pushes b out
        read.setStatus("d", CacheItem.Status.NONE);
        // Adding d, even with status NONE, makes a third entry, so b, the oldest entry after the
        // read, is evicted and c stays.
        assertFalse(read.contains("b"));
        assertTrue(read.contains("c"));
    }
}
