/*
 * Reads a remote file's tags in doInBackground from the first URL given, returning null when there
 * is no URL or the file cannot be read.
 */
package com.caldarix.syakir.hosting_web;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote file by its URL. */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

    public RemoteTrackInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... uris) {
        if (uris == null || uris.length == 0 || uris[0] == null)
            return null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The URL overload with a header map lets the retriever read a network source; the map
            // here is empty.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // An unreachable or unreadable file gives no tags.
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path after the retriever is made, including success and failure.
            release(retriever);
        }
    }
}
