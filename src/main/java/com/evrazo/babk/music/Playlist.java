/*
 * Keeps a screen's tracks with a current index and moves through them in list order or in a
 * shuffled order, wrapping or stopping according to the repeat mode. PlaylistExpander builds a new
 * Playlist from parallel arrays. PlaylistFile reads and writes a playlist as a JSON object in the
 * app's files directory, and the public constructor takes over a loaded PlaylistFile's fields.
 * next and previous go through positionOf and indexAt, which map between track indices and play
 * positions, so they work the same in both shuffle modes.
 */
package com.evrazo.babk.music;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, their play order and the play modes.
 */
public class Playlist {
    public enum Type { AUTOMATIC }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public Type type = Type.AUTOMATIC;
    public String title;
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    // -1 = no current track
    public int currentTrack = -1;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long lastUpdated;
    /**
     * In SHUFFLE mode shuffleOrder must hold every index of items, since play positions are looked
     * up in it.
     */
    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> shuffleOrder = new ArrayList<>();
    public String baseUrl;
    public String directory;
    public String name;
    public String parent;
    public AudioService.State playerState = AudioService.State.Stopped;

    private Playlist() {
    }

    // the playlist a PlaylistFile has loaded
    public Playlist(PlaylistFile file, Context context) {
        // Fields are assigned, not copied, so this playlist shares its items and shuffleOrder
        // lists with the loaded one; file.playlist must already be set, or reading p.id throws.
        Playlist p = file.playlist;
        id = p.id;
        type = p.type;
        title = p.title;
        folder = p.folder;
        shuffleMode = p.shuffleMode;
        currentTrack = p.currentTrack;
        repeatMode = p.repeatMode;
        lastUpdated = p.lastUpdated;
        items = p.items;
        shuffleOrder = p.shuffleOrder;
        baseUrl = p.baseUrl;
        directory = p.directory;
        name = p.name;
        parent = p.parent;
    }

    // playlists go through the playlist manager unless the user turned "expand_playlists" off
    public static boolean isExpandable(Context context) {
        // Defaults to true when the key was never stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("expand_playlists", true);
    }

    // nothing to check: a Playlist holds no state shared between instances
    public static void validate() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public boolean isCurrentIndex(int index) {
        // The no-track value -1 never counts as current, because it fails isValidIndex.
        return index == currentTrack && isValidIndex(index);
    }

    public AudioItem getItem(int index) {
        // An out-of-range index, -1 included, gives null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentTrack);
    }

    public int getCurrentIndex() {
        return currentTrack;
    }

    public void setCurrentIndex(int index) {
        currentTrack = index;
    }

    public boolean isSame(Playlist other) {
        // A playlist with a null id matches none, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    public void shuffle() {
        // A fresh identity order of the current size replaces the list before shuffling, so tracks
        // added since the last shuffle are included; the order is followed only while shuffleMode
        // is SHUFFLE.
        shuffleOrder = identityOrder(size());
        Collections.shuffle(shuffleOrder);
    }

    /**
     * Moves to the next track in play order. At the end: wraps to the first, except a completed
     * track with repeat OFF, which returns -1 and keeps the index. A completed track with
     * ONE_TRACK stays.
     */
    public int next(AdvanceReason reason) {
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK)
            return currentTrack;
        // With no current track, positionOf gives -1, so next starts at position 0; a track
        // missing from shuffleOrder also maps to -1 and so restarts at 0.
        int position = positionOf(currentTrack) + 1;
        // Example in SEQUENTIAL order with 3 tracks, on track 2: COMPLETED with OFF returns -1 and
        // stays on 2, while COMPLETED with ALL_TRACKS, or MANUAL, moves to 0.
        if (position >= size()) {
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF)
                return -1;
            position = 0;
        }
        // An empty playlist leaves currentTrack unchanged and returns it.
        if (size() > 0)
            currentTrack = indexAt(position);
        return currentTrack;
    }

    // one back in play order, wrapping to the last
    public int previous() {
        // Example: from -1 or from position 0 the position drops below zero and wraps to size()-1,
        // the last track; with no tracks that is -1, and the guard below keeps currentTrack.
        int position = positionOf(currentTrack) - 1;
        if (position < 0)
            position = size() - 1;
        if (size() > 0)
            currentTrack = indexAt(position);
        return currentTrack;
    }

    private int positionOf(int index) {
        if (index < 0)
            return -1;
        // Example in SHUFFLE with shuffleOrder [2, 0, 1]: track 0 is at position 1, so next moves
        // to position 2 and plays track 1; in SEQUENTIAL the position is the index itself.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    private static List<Integer> identityOrder(int size) {
        List<Integer> order = new ArrayList<>(size);
        for (int i = 0; i < size; ++i)
            order.add(i);
        return order;
    }

    /**
     * Builds a playlist from the resource arrays (files, titles, descriptions, track types).
     * The manager expands on its worker thread; cancel() comes from the main thread.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { PENDING, RUNNING, FROM_RESOURCES, EXPANDED, CANCELLED }

        public String id;
        public Type type = Type.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        /**
         * state and cancelled are volatile because cancel() writes them on the main thread while
         * the worker thread reads them.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public String baseUrl;
        public String directory;
        public String name;
        public String parent;
        private String folder;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        /**
         * Stores the arrays and reports EXPANDED unless a cancel has been seen; the Playlist
         * itself is made from the stored arrays by build or toPlaylist.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpanderState.RUNNING;
            setTracks(files, titles, descriptions, types);
            if (!cancelled)
                state = ExpanderState.EXPANDED;
            return this;
        }

        public Playlist toPlaylist() {
            return build();
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.type = type;
            playlist.folder = folder;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.baseUrl = baseUrl;
            playlist.directory = directory;
            playlist.name = name;
            playlist.parent = parent;
            if (files != null) {
                // The arrays are parallel: entry i of titles, descriptions and types describes
                // files[i], so each must be at least as long as files; a null files array gives an
                // empty playlist.
                for (int i = 0; i < files.length; ++i) {
                    playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Kind.fromType(types[i])));
                }
            }
            // The order always matches the number of items and is shuffled only in SHUFFLE mode;
            // currentTrack stays -1, so the first next() starts at position 0.
            playlist.shuffleOrder = identityOrder(files != null ? files.length : 0);
            if (shuffleMode == ShuffleMode.SHUFFLE)
                Collections.shuffle(playlist.shuffleOrder);
            playlist.lastUpdated = System.currentTimeMillis();
            return playlist;
        }

        public void cancel() {
            cancelled = true;
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * A playlist as a JSON file in the app's files directory. The manager may set state to
     * CANCELLED from the main thread while a load runs.
     */
    public static class PlaylistFile {
        public enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile FileState state = FileState.PENDING;
        // when the file was saved
        public long timestamp;
        /**
         * Null until it is set by the Playlist constructor or by a successful load; save needs it.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public void load(Context context, String name) throws IOException {
            state = FileState.RUNNING;
            try {
                // The whole file is read into memory and decoded as UTF-8 before parsing; a
                // missing file surfaces as an IOException and leaves state FAILED.
                InputStream in = new FileInputStream(context.getFileStreamPath(name));
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1)
                        bytes.write(buffer, 0, n);
                } finally {
                    in.close();
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist p = new Playlist();
                // Text fields go through getString, so a missing or JSON null value becomes null;
                // type, the modes, currentTrack, lastUpdated, items, shuffleOrder, timestamp and
                // each item's kind must be present, or a JSONException ends the load.
                p.id = getString(json, "id");
                // valueOf throws IllegalArgumentException for a name that is not a constant, and
                // the catch below turns that into an IOException, just like bad JSON.
                p.type = Type.valueOf(json.getString("type"));
                p.title = getString(json, "title");
                p.folder = getString(json, "folder");
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.currentTrack = json.getInt("currentTrack");
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.lastUpdated = json.getLong("lastUpdated");
                p.baseUrl = getString(json, "baseUrl");
                p.directory = getString(json, "directory");
                p.name = getString(json, "name");
                p.parent = getString(json, "parent");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); ++i) {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(getString(o, "uri"), getString(o, "title"),
                            getString(o, "description"), AudioItem.Kind.valueOf(o.getString("kind")));
                    item.artist = getString(o, "artist");
                    item.album = getString(o, "album");
                    item.year = getString(o, "year");
                    p.items.add(item);
                }
                JSONArray order = json.getJSONArray("shuffleOrder");
                for (int i = 0; i < order.length(); ++i)
                    p.shuffleOrder.add(order.getInt(i));
                timestamp = json.getLong("timestamp");
                // The playlist is replaced only after every field has parsed, so a failed load
                // keeps the previous one.
                playlist = p;
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                state = FileState.FAILED;
                throw new IOException("Unreadable playlist file " + name, e);
            }
            // Only a load that is still RUNNING becomes DONE, so a CANCELLED set meanwhile by the
            // main thread is kept.
            if (state == FileState.RUNNING)
                state = FileState.DONE;
        }

        public void save(Context context, String name) throws IOException {
            state = FileState.RUNNING;
            // The save time is taken before writing and is stored both in the file and in
            // timestamp, which a later load reads back.
            timestamp = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                // value writes a null field as JSON null, which getString reads back as null, so
                // nulls survive a save and a load.
                json.put("id", value(playlist.id));
                json.put("type", playlist.type.name());
                json.put("title", value(playlist.title));
                json.put("folder", value(playlist.folder));
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("currentTrack", playlist.currentTrack);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("lastUpdated", playlist.lastUpdated);
                json.put("baseUrl", value(playlist.baseUrl));
                json.put("directory", value(playlist.directory));
                json.put("name", value(playlist.name));
                json.put("parent", value(playlist.parent));
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject o = new JSONObject();
                    o.put("uri", value(item.uri));
                    o.put("title", value(item.title));
                    o.put("artist", value(item.artist));
                    o.put("album", value(item.album));
                    o.put("year", value(item.year));
                    o.put("description", value(item.description));
                    o.put("kind", item.kind.name());
                    items.put(o);
                }
                json.put("items", items);
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                // The JSON is fully built before the file is opened, so a JSONException leaves the
                // old file untouched.
                OutputStream out = new FileOutputStream(context.getFileStreamPath(name));
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            }
            // Unlike load, save ends in DONE whatever state was set during it.
            state = FileState.DONE;
        }

        private static Object value(String s) {
            return s != null ? s : JSONObject.NULL;
        }

        private static String getString(JSONObject json, String key) throws JSONException {
            // isNull is true both for a missing key and for a JSON null.
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
