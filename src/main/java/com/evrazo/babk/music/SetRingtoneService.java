/*
 * Handles one request at a time on the worker thread. onHandleIntent reads the track, the asset
 * folder and the sound type, and setSound performs every step. Any IOException or runtime failure
 * along the way turns the reply into ERROR with the exception text. The copy becomes the default
 * only after the media store has taken it.
 */
package com.evrazo.babk.music;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (an asset, or a
 * remote track from its URL) into the public folder of that sound type, registers the copy with
 * the media store and sets it as the default. Broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The prefix names both this service's extras and its broadcast actions, e.g.
     * ...SetRingtoneService.RINGTONE_SET.
     */
    private static final String PREFIX = "com.example.babk.music.SetRingtoneService.";
    /**
     * Applies to both connecting and reading when the track is remote; asset reads have no
     * timeout.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem track = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        Intent result;
        try {
            setSound(track, folder, type);
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = new Intent(PREFIX + "ERROR");
            result.putExtra("com.example.babk.music.extra.ERROR_MESSAGE", e.toString());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem track, String folder, int type) throws IOException {
        final File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Cannot create " + directory);
        // The copy is named after the URI's last segment, e.g. "songs/bell.mp3" gives bell.mp3,
        // and a file of that name in the folder is overwritten.
        final String name = Uri.parse(track.uri).getLastPathSegment();
        final File file = new File(directory, name);
        copy(open(track, folder), file);

        final String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, track.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // Each flag is true only for its own type, so a ringtone copy is not marked as an alarm or
        // a notification.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        final Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        final Uri sound = getContentResolver().insert(table, values);
        if (sound == null)
            throw new IOException("The media store did not take " + path);
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
    }

    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private InputStream open(AudioItem track, String folder) throws IOException {
        if (track.isRemote()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(track.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // For an HTTP error status getInputStream throws an IOException, which becomes an
            // ERROR broadcast.
            return connection.getInputStream();
        }
        String assetPath = track.uri;
        // Example: folder "tracks" and uri "bell.mp3" open the asset tracks/bell.mp3; a null or
        // empty folder opens the uri on its own.
        if (folder != null && folder.length() > 0)
            assetPath = folder + "/" + assetPath;
        return getAssets().open(assetPath);
    }

    // a copy that fails half way is deleted
    private static void copy(InputStream in, File file) throws IOException {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            // Clearing out after a successful close tells the finally block that the copy finished
            // and the file must be kept.
            out.close();
            out = null;
        } finally {
            // The input is closed here in every case, so the caller hands over the stream.
            in.close();
            if (out != null) {
                out.close();
                file.delete();
            }
        }
    }
}
