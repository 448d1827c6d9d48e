package com.evrazo.babk.music;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URI. A source the retriever cannot open gives null
 * tags, so the activity falls back to the playlist title.
 */
public class ShoutcastInfoTask extends MetadataTask<String, String[]> {
    private final Listener listener;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload with headers takes a network URI; the empty map adds no headers.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // Four null tags, so onPostExecute can read slots 0 to 3 and the listener falls back
            // on every one.
            return new String[4];
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // Needs at least four slots, as the error path gives.
        listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}
