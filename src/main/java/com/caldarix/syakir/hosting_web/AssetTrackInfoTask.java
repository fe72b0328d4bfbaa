/*
 * Background tag reader for a bundled asset: it points a MediaMetadataRetriever at the asset's
 * slice of its file and hands it to the inherited readTags, returning null when nothing can be
 * read.
 */
package com.caldarix.syakir.hosting_web;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset through its AssetFileDescriptor, which it closes. */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... fds) {
        // Only the first descriptor is read; a missing one returns null without opening anything.
        if (fds == null || fds.length == 0 || fds[0] == null)
            return null;
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset can lie inside a larger file, and
            // the bare descriptor would read from that file's start.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // An unreadable file gives no tags.
            e.printStackTrace();
            return null;
        } finally {
            // The retriever is released and the descriptor closed on every path, including a
            // successful return.
            release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
