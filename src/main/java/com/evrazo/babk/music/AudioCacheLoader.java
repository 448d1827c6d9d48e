/*
 * Loads a saved cache file from the app's files directory on the service's worker thread, one
 * intent at a time. It answers with a local broadcast whose action ends in LOADED, FILE_NOT_FOUND
 * or ERROR. A receiver can then fetch the map from AudioCacheService by the echoed name;
 * MERGE_AND_DELETE is passed through unchanged and is not acted on here.
 */
package com.evrazo.babk.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file into a new AudioCacheMap and registers it with AudioCacheService under the
 * file's name before it reports LOADED. FILENAME and MERGE_AND_DELETE are echoed.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // getFileStreamPath resolves a bare name inside the app's files directory; a name
        // containing a path separator makes it throw.
        String filename = intent.getStringExtra("com.example.babk.music.extra.FILENAME");
        String result = "LOADED";
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        }
        else {
            try {
                AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                cache.readFrom(file);
                // Registration happens only after readFrom returns, so a map that fails to parse
                // is never registered.
                AudioCacheService.putCache(filename, cache);
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        // The outcome word is part of the action, so a receiver filters on the full action string
        // for each result it wants.
        Intent response = new Intent("com.example.babk.music.AudioCacheLoader.broadcast." + result);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.example.babk.music.extra.FILENAME", filename);
        response.putExtra("com.example.babk.music.extra.MERGE_AND_DELETE", intent.getBooleanExtra(
                "com.example.babk.music.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }
}
