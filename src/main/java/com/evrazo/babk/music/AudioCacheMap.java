/*
 * Keeps the download state of cached tracks in insertion order and persists it as a JSON array.
 * Setters create an entry on first use through obtain, so writing any field of an unknown key adds
 * it as the newest entry and can push out the oldest. Getters fall back to CacheItem.empty()
 * without adding anything. readFrom and writeTo round-trip every field except fileName, which is
 * rebuilt from the path.
 */
package com.evrazo.babk.music;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cache meta-data: one CacheItem per key (the track's URI), oldest first. Past capacity the
 * oldest entry goes and its file is deleted. Receivers and started services reach a cache from
 * several threads, so every access is synchronized.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * With capacity 0, every put is evicted at once, so this map never keeps an entry.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteCallback deleteCallback;
    public StatusListener statusListener;
    private final int capacity;
    /**
     * Insertion order: putting an existing key again keeps its place, so age counts from first
     * insertion, not from last use.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Runs after each put; with capacity 3, the fourth distinct key makes the size 4 and
            // evicts the key inserted first.
            if (size() <= capacity) {
                return false;
            }
            File file = new File(eldest.getValue().path);
            // A missing file or a directory is not deleted and the callback is not told, but the
            // entry is dropped either way.
            if (file.isFile()) {
                boolean success = file.delete();
                if (deleteCallback != null) {
                    deleteCallback.onDeleted(eldest.getKey(), file.getPath(), success);
                }
            }
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /**
     * The item of key, added as the newest entry when absent.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Adds the entries of other whose keys this cache does not hold.
     */
    public void merge(AudioCacheMap other) {
        // other is copied under its own lock, which is released before this one is taken, so the
        // two maps are never locked together. Only references are copied, so both maps then share
        // the same CacheItem objects.
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                // Keys already present keep their own item. New keys go in as the newest, in
                // other's order, and may evict the oldest past capacity.
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An absent key gives an empty item and is not added, so the getters never grow the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        CacheItem item = obtain(key);
        item.path = path;
        // fileName is derived here and in readFrom; writeTo does not store it.
        item.fileName = new File(path).getName();
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    /**
     * The app's own folder on external storage, the one Context.getExternalCacheDir() names.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.evrazo.babk.music/cache/audio").getPath();
    }

    /**
     * A new file path in the cache directory, with the extension of the URI's file name.
     */
    public String generatePath(String uri) {
        // getFileExtensionFromUrl gives an empty string when there is no extension, and the name
        // is then a bare UUID; for example, a URI ending in song.mp3 gives a random UUID followed
        // by .mp3.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        return new File(getDirectory(), UUID.randomUUID()
                + (extension.length() > 0 ? "." + extension : "")).getPath();
    }

    public synchronized CacheItem.Status getState(String key) {
        return getItem(key).state;
    }

    /**
     * Adds the entry when absent; a change of status is reported to statusListener.
     */
    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = obtain(key);
        // Only a real change is reported, so setting the same status twice notifies once.
        if (item.state != status) {
            item.state = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public synchronized void setDuration(String key, int duration, CacheItem.Status status) {
        obtain(key).duration = duration;
        // setStatus takes this monitor again, which works because synchronized locks are
        // reentrant.
        setStatus(key, status);
    }

    /**
     * Adds the entries of a cache file (a JSON array, oldest first) to this cache.
     */
    synchronized void readFrom(File file) throws IOException, JSONException {
        // The file is read whole. readFully throws EOFException if fewer bytes arrive than the
        // length promised.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        JSONArray array = new JSONArray(new String(data, "UTF-8"));
        for (int i = 0; i < array.length(); ++i) {
            JSONObject entry = array.getJSONObject(i);
            // Each entry goes through obtain, so an existing key is overwritten in place and a new
            // one may evict older entries. A missing field or an unknown state name stops the read
            // partway, and the entries before it stay applied.
            CacheItem item = obtain(entry.getString("key"));
            item.path = entry.getString("path");
            item.fileName = new File(item.path).getName();
            item.downloaded = entry.getBoolean("downloaded");
            item.state = CacheItem.Status.valueOf(entry.getString("state"));
            item.progress = entry.getInt("progress");
            item.duration = entry.getInt("duration");
        }
    }

    synchronized void writeTo(File file) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // The state is stored as its constant name, which readFrom feeds back to
            // Status.valueOf, so renaming a Status constant makes existing files unreadable.
            array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path)
                    .put("downloaded", item.downloaded).put("state", item.state.name())
                    .put("progress", item.progress).put("duration", item.duration));
        }
        // FileOutputStream truncates the file before the new array is written.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }
}
