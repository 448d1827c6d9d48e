/*
 * Runs queued HTTP download requests and reports each outcome as a local broadcast whose action
 * ends in DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. A request is first checked
 * against the recorded cancel times. It is then skipped as DOWNLOADED when the target exists and
 * OVERWRITE is false. Otherwise the body streams into a .part file, with a cancel check before
 * each read. Cancels are recorded in onStartCommand and read by onHandleIntent on the worker
 * thread, which is why the map is concurrent.
 */
package com.evrazo.babk.music;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, through a temporary file in the
 * same folder. Every broadcast echoes FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and
 * AUTOPLAY_INTENT.
 */
public class FileDownloader extends IntentService {
    /**
     * Time of the latest cancel of each URI. It stops the downloads of that URI requested
     * before it, queued or running.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is taken here on the main thread, so it reaches a download that is running; it
     * then goes through the queue as a request that does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("com.example.babk.music.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // The cancel time is the request's TIMESTAMP, or the arrival time when it has none; a
            // later cancel of the same URI replaces the earlier one.
            cancelTimes.put(intent.getStringExtra("com.example.babk.music.extra.FROM_URI"),
                    intent.getLongExtra("com.example.babk.music.extra.TIMESTAMP",
                            System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // Example: a cancel at 1000 stops requests stamped 1000 or earlier, such as 900, but not
        // one stamped 1100; a request with no TIMESTAMP counts as 0, so any cancel of its URI
        // stops it.
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.example.babk.music.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("com.example.babk.music.extra.FROM_URI");
        File toFile = new File(intent.getStringExtra("com.example.babk.music.extra.TO_PATH"));
        long timestamp = intent.getLongExtra("com.example.babk.music.extra.TIMESTAMP", 0);
        if (isCancelled(fromUri, timestamp)) {
            broadcast(intent, "CANCELLED", null);
            return;
        }
        // An existing target counts as done, with no network access, unless OVERWRITE is set.
        if (toFile.exists() && !intent.getBooleanExtra("com.example.babk.music.extra.OVERWRITE", false)) {
            broadcast(intent, "DOWNLOADED", null);
            return;
        }
        broadcast(intent, "DOWNLOADING", null);
        // The target is written only by the rename below, after a complete copy, so the existence
        // check above never accepts a half-written file.
        File tempFile = new File(toFile.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.example.babk.music.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any 2xx status passes: 206 gives 2, while 304 gives 3 and -1 gives 0, and both are
            // reported as errors; the return still runs the finally block that disconnects.
            if (code / 100 != 2) {
                broadcast(intent, "ERROR", getString(R.string.download_http_error, code,
                        connection.getResponseMessage()));
                return;
            }
            String type = connection.getContentType();
            // Parameters are stripped and case is folded, so "Audio/MPEG; charset=x" is compared
            // as "audio/mpeg"; a missing content type is compared as the empty string.
            String mimeType = type != null ? type.split(";")[0].trim().toLowerCase() : "";
            ArrayList<String> refused = intent.getStringArrayListExtra(
                    "com.example.babk.music.extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(mimeType)) {
                broadcast(intent, "ERROR", getString(R.string.download_refused_type, mimeType));
                return;
            }
            // getContentLength is -1 when the length is unknown, and TOTAL_BYTES then carries that
            // -1.
            long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 makes the first chunk always send a progress report.
            long lastReport = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel check runs before each read, so a cancel stops the copy within one
                // buffer; the assignment keeps the last result, which is false when the stream
                // simply ended.
                while (!(cancelled = isCancelled(fromUri, timestamp))
                        && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    // progress at most twice a second
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= 500) {
                        lastReport = now;
                        Intent progress = response(intent, "PROGRESS");
                        progress.putExtra("com.example.babk.music.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.example.babk.music.extra.TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            if (cancelled) {
                tempFile.delete();
                broadcast(intent, "CANCELLED", null);
            }
            else if (tempFile.renameTo(toFile)) {
                broadcast(intent, "DOWNLOADED", null);
            }
            else {
                tempFile.delete();
                broadcast(intent, "ERROR", getString(R.string.download_failed, toFile.getPath()));
            }
        } catch (IOException e) {
            // This delete also runs when the failure came before the part file existed, and then
            // it just returns false.
            tempFile.delete();
            broadcast(intent, "ERROR", getString(R.string.download_failed, e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent response(Intent request, String result) {
        // The action is the fixed prefix plus the result, e.g. ...broadcast.DOWNLOADED, so
        // receivers can filter by outcome.
        Intent response = new Intent("com.example.babk.music.FileDownloader.broadcast." + result);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        for (String extra : new String[] {"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
            response.putExtra("com.example.babk.music.extra." + extra,
                    request.getStringExtra("com.example.babk.music.extra." + extra));
        }
        response.putExtra("com.example.babk.music.extra.AUTOPLAY",
                request.getBooleanExtra("com.example.babk.music.extra.AUTOPLAY", false));
        Parcelable autoplayIntent =
                request.getParcelableExtra("com.example.babk.music.extra.AUTOPLAY_INTENT");
        // This is null when the request had no AUTOPLAY_INTENT; it is still put, so every response
        // carries the key.
        response.putExtra("com.example.babk.music.extra.AUTOPLAY_INTENT", autoplayIntent);
        return response;
    }

    private void broadcast(Intent request, String result, String errorMessage) {
        Intent response = response(request, result);
        if (errorMessage != null) {
            response.putExtra("com.example.babk.music.extra.ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }
}
