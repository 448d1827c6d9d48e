/*
 * Handles only the SET_DOWNLOADED action, on a foreground worker thread. It takes the map
 * registered for AUDIO_CACHE_FILENAME, or else builds one from that file, or an empty one when the
 * file is absent. It records KEY as downloaded at PATH and writes the whole map back. Any other
 * action returns without a broadcast. The answer carries KEY, PATH and the AUTOPLAY flag and
 * intent, unchanged, to the receiver.
 */
package com.evrazo.babk.music;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is not the
 * service's current one: the registered cache of that file, or else the file read anew, is
 * updated and saved.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must run in the foreground.
        startForeground(R.id.audio_cache_updater_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setContentTitle(getString(R.string.saving_audio_cache))
                        .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.example.babk.music.AudioCacheUpdater.action.SET_DOWNLOADED".equals(
                intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.example.babk.music.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.babk.music.extra.KEY");
        String path = intent.getStringExtra("com.example.babk.music.extra.PATH");
        // The result stays SAVED unless reading or writing throws; the broadcast goes out in
        // either case.
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            File file = getFileStreamPath(filename);
            // A map built here is not registered with AudioCacheService, so this update reaches
            // only the written file.
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                if (file.exists()) {
                    cache.readFrom(file);
                }
            }
            // setPath creates the entry if needed; when the map is at capacity, this can evict the
            // oldest entry and delete its file.
            cache.setPath(key, path);
            cache.setDownloaded(key, true);
            // Status changes go only to the map's statusListener, and a map built here has none.
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.writeTo(file);
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent response = new Intent("com.example.babk.music.AudioCacheUpdater.broadcast." + result);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.example.babk.music.extra.KEY", key);
        response.putExtra("com.example.babk.music.extra.PATH", path);
        response.putExtra("com.example.babk.music.extra.AUTOPLAY",
                intent.getBooleanExtra("com.example.babk.music.extra.AUTOPLAY", false));
        Parcelable autoplayIntent =
                intent.getParcelableExtra("com.example.babk.music.extra.AUTOPLAY_INTENT");
        response.putExtra("com.example.babk.music.extra.AUTOPLAY_INTENT", autoplayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }
}
