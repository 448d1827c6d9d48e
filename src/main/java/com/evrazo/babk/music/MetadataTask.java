package com.evrazo.babk.music;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background read of a track's tags or a stream's status. The activity keeps the running task
 * so it can cancel it when the progress dialog is cancelled or the activity goes away.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * The four values are in the order readTags returns them.
     */
    public interface Listener {
        void onTrackInfo(String title, String artist, String album, String year);
    }

    /**
     * Title, artist, album and year of the retriever's data source (null where a tag is missing).
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // Element order is title, artist, album, year. Any tag the source lacks is null.
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
        };
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // The IOException is only logged, so callers can release in a finally block without
            // their own handler.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
