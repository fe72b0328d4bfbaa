/*
 * Fetches one HTTP or HTTPS resource into a file. connect opens the request and follows redirects
 * by hand; fetch checks the final answer's status, content type and length; copy streams the body
 * through a .part file, reporting progress and allowing a cancel. The stream is closed and the
 * connection disconnected on every exit.
 */
package com.caldarix.syakir.hosting_web;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads one uri to a file with a blocking HTTP GET; call it from a worker thread. The body
 * goes to file + ".part", which is renamed to file only when complete, so the file appears whole
 * or not at all.
 */
public final class FileFetcher {
    /**
     * Redirects followed after the first request: at most six requests are made before the Too
     * many redirects error.
     */
    private static final int MAX_REDIRECTS = 5;
    /**
     * Both timeouts are in milliseconds; the read timeout applies to each blocking read, not to
     * the whole download.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * Implemented by FileDownloader.ProgressListener.
     */
    public interface DownloadCallback {
        /**
         * Returns true to cancel the download. fetch takes a null callback for none.
         */
        boolean onProgress(long bytes);

        int getBufferSize();

        void setTotalBytes(long total);
    }

    private FileFetcher() {
    }

    /**
     * A status other than 2xx, a content type (parameters ignored) found in
     * unacceptableMimeTypes or a network failure ends in an IOException, with no file left
     * behind. A cancel from cb returns quietly, also leaving no file: FileDownloader reports it
     * as CANCELLED, not as an error. Redirects are followed by hand, also between http and
     * https, up to MAX_REDIRECTS hops. cb gets setTotalBytes (-1 when unknown), then onProgress
     * about every getBufferSize() bytes and once at the end.
     */
    public static void fetch(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadCallback cb) throws IOException {
        HttpURLConnection connection = connect(uri, acceptHeader);
        try {
            int status = connection.getResponseCode();
            // Example: 204 passes, while 304 or 404 throw.
            if(status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " for " + uri);
            }

            String contentType = connection.getContentType();
            if(contentType != null && unacceptableMimeTypes != null) {
                // Example: text/html; charset=utf-8 is compared as text/html, ignoring case.
                int separator = contentType.indexOf(';');
                String mimeType = (separator >= 0 ? contentType.substring(0, separator) : contentType).trim();
                for(String unacceptable : unacceptableMimeTypes) {
                    if(unacceptable != null && mimeType.equalsIgnoreCase(unacceptable.trim())) {
                        throw new IOException("Unacceptable content type " + mimeType + " for " + uri);
                    }
                }
            }

            // getContentLengthLong needs API 24, so the header is read directly.
            long total = -1L;
            String length = connection.getHeaderField("Content-Length");
            // A missing or unparsable length leaves total at -1.
            if(length != null) {
                try {
                    total = Long.parseLong(length.trim());
                } catch (NumberFormatException ignored) {
                }
            }

            if(cb != null) {
                cb.setTotalBytes(total);
            }

            InputStream in = connection.getInputStream();
            try {
                copy(in, file, cb);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Opens a GET on uri, following up to MAX_REDIRECTS redirects, and returns the connection of
     * the final answer, not yet read.
     */
    private static HttpURLConnection connect(String uri, String acceptHeader) throws IOException {
        URL url = new URL(uri);
        for(int hop = 0; ; ++hop) {
            // Checked on every hop, so a redirect to any other scheme ends in an IOException.
            String protocol = url.getProtocol().toLowerCase(Locale.US);
            if(!protocol.equals("http") && !protocol.equals("https")) {
                throw new IOException("Unsupported protocol " + protocol);
            }

            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            // HttpURLConnection won't follow a redirect between http and https by itself, so every
            // hop is followed here.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod("GET");
            if(acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            int status = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            boolean redirect = status == 301 || status == 302 || status == 303 || status == 307 || status == 308;
            // A redirect status without a Location header is returned as is, and fetch then
            // rejects it as not 2xx.
            if(!redirect || location == null) {
                return connection;
            }

            // Each redirect answer is disconnected before the next hop opens.
            connection.disconnect();
            if(hop >= MAX_REDIRECTS) {
                throw new IOException("Too many redirects for " + uri);
            }

            // Location is resolved against the current url, so relative locations work.
            url = new URL(url, location);
        }
    }

    /**
     * Copies in to file through file + ".part"; cb, when given, is told the progress and may
     * cancel, which leaves no file.
     */
    static void copy(InputStream in, File file, DownloadCallback cb) throws IOException {
        File parent = file.getParentFile();
        if(parent != null) {
            parent.mkdirs();
        }

        File part = new File(file.getPath() + ".part");
        // step is the report interval in bytes; a missing callback or a non-positive size gives
        // 65536.
        int step = cb != null ? cb.getBufferSize() : 0;
        if(step <= 0) {
            step = 65536;
        }

        boolean complete = false;
        OutputStream out = new FileOutputStream(part);
        try {
            // Reads up to 8192 bytes at a time whatever step is, so a report comes at the first
            // count past each mark. Example: with full reads and step 20000, reports come at
            // 24576, then at 49152.
            byte[] buffer = new byte[8192];
            long bytes = 0L;
            long nextReport = step;
            int count;
            while((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                bytes += count;
                if(bytes >= nextReport) {
                    nextReport = bytes + step;
                    if(cb != null && cb.onProgress(bytes)) {
                        // A cancel returns here; because complete is still false, the finally
                        // block closes the stream and deletes the part file.
                        return;
                    }
                }
            }

            // The last report carries the full count, even when it repeats the previous one.
            if(cb != null && cb.onProgress(bytes)) {
                return;
            }

            // Closed before the rename so all data is written; the second close in finally then
            // has no effect.
            out.close();
            if(!part.renameTo(file)) {
                // Some file systems refuse to rename over an existing file.
                file.delete();
                if(!part.renameTo(file)) {
                    throw new IOException("Unable to rename " + part + " to " + file);
                }
            }

            complete = true;
        } finally {
            out.close();
            if(!complete) {
                part.delete();
            }
        }
    }
}
