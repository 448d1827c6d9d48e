/*
 * Runs as a foreground IntentService. For each intent it writes the in-memory map that
 * AudioCacheService holds under the FILENAME extra to the file of that name in the app's files
 * directory. It then reports SAVED or ERROR with a local broadcast that echoes the name. When no
 * map is registered under the name, nothing is written and the result is ERROR.
 */
package com.evrazo.babk.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache registered with AudioCacheService under FILENAME to that file.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must run in the foreground.
        startForeground(R.id.audio_cache_saver_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setContentTitle(getString(R.string.saving_audio_cache))
                        .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.babk.music.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // ERROR is the default, so only a write that completes turns the result into SAVED.
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.writeTo(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException | JSONException e) {
            }
        }
        Intent response = new Intent("com.example.babk.music.AudioCacheSaver.broadcast." + result);
        // A receiver's filter must list CATEGORY_DEFAULT to match this broadcast.
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.example.babk.music.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }
}
