/*
 * Fetches a streaming server's status page off the main thread and hands the parsed StreamMetadata
 * to a listener. doInBackground derives the status URL from the stream URI, requires HTTP 200,
 * reads a size-capped body and parses it. onPostExecute runs on the main thread and turns any
 * result that is not a StreamMetadata into the empty instance before calling the listener.
 */
package com.caldarix.syakir.hosting_web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTCAST v1 server's status page, <scheme://host:port>/7.html of the stream URI.
 * Any failure gives StreamMetadata.empty(). The result is delivered on the main thread; a
 * cancelled task delivers nothing.
 */
public class StreamMetadataTask extends TrackInfoTask<String> {

    public interface Listener {
        void onMetadataRetrieved(StreamMetadata metadata);
    }

    // The page is a single short line; anything longer is not a status page.
    private static final int MAX_BODY_BYTES = 16384;

    private final Listener metadataListener;

    public StreamMetadataTask(Listener listener) {
        // The base class's listener stays null because onPostExecute is overridden here and
        // reports through metadataListener instead.
        super(null);
        this.metadataListener = listener;
    }

    @Override
    protected Object doInBackground(String... uris) {
        // A null or empty argument list, or a null first URI, gives empty() without opening any
        // connection.
        if (uris == null || uris.length == 0 || uris[0] == null)
            return StreamMetadata.empty();
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(uris[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            // SHOUTCAST servers answer non-browser clients with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // An error status returns before the body is read, and the finally block still
            // disconnects.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return StreamMetadata.empty();
            return StreamMetadata.parse(readBody(connection.getInputStream()));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return StreamMetadata.empty();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private static String readBody(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                // The size is checked after each chunk, so at most one 4096-byte buffer past the
                // 16384 limit is held. The null returned then makes parse give empty().
                if (out.size() > MAX_BODY_BYTES)
                    return null;
            }
            return out.toString("UTF-8");
        } finally {
            // Closes the stream on both the normal path and the oversized path.
            in.close();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (metadataListener != null)
            metadataListener.onMetadataRetrieved(result instanceof StreamMetadata ? (StreamMetadata) result : StreamMetadata.empty());
    }
}
