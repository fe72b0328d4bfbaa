/*
 * Shares tag reading, retriever release and result delivery among background tasks that look up a
 * track's tags. A subclass returns readTags' array from doInBackground. onPostExecute unpacks its
 * four entries in a fixed order (title, album, artist, year) for the listener.
 */
package com.caldarix.syakir.hosting_web;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks that fetch a track's info for Audio499980's info dialog. The result is
 * delivered on the main thread in onPostExecute, so a cancelled task delivers nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    public interface Listener {
        void onTrackInfoRetrieved(String title, String album, String artist, String year);
    }

    private final Listener listener;

    /**
     * Package-private, so only subclasses in this package pass their listener or null.
     * StreamMetadataTask passes null and delivers its result itself.
     */
    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * Title, album, artist and year of the retriever's data source; entries are null when a tag
     * is missing.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // onPostExecute relies on the index order set here.
        return new String[] {
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
        };
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // Declared to throw IOException on newer APIs; nothing more to free.
            e.printStackTrace();
        }
    }

    /** Tags from readTags, or all nulls after a failure, so the caller falls back to the item's title. */
    @Override
    protected void onPostExecute(Object result) {
        // new String[4] holds only nulls. A String[] result shorter than four entries would throw
        // here, so subclasses return the full array from readTags.
        String[] tags = result instanceof String[] ? (String[]) result : new String[4];
        if (listener != null)
            listener.onTrackInfoRetrieved(tags[0], tags[1], tags[2], tags[3]);
    }
}
