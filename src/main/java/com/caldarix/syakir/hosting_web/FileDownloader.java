/*
 * Downloads a URL named in a start intent to a file, reporting each stage through
 * LocalBroadcastManager with broadcasts that copy the request's extras: DOWNLOADING, PROGRESS,
 * then DOWNLOADED, ERROR or CANCELLED. onHandleIntent runs each request on the IntentService
 * worker thread, reads its extras and calls downloadFile, which holds a wifi lock while
 * FileFetcher.fetch streams the data and calls back into ProgressListener. Cancel intents are
 * checked in onStartCommand on the main thread; it sets the shared cancelled flags that the
 * listener returns to FileFetcher and that onHandleIntent reads after the fetch. onCreate must run
 * before any broadcast, since it sets broadcastManager.
 */
package com.caldarix.syakir.hosting_web;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * One listener is made per download; it holds a copy of the request intent so every progress
     * broadcast carries the request's extras.
     */
    private final class ProgressListener implements FileFetcher.DownloadCallback {
        private String fromUri;
        private long totalBytes;
        private Intent sourceIntent;
        /**
         * Set by onStartCommand or onDestroy; while true, progress broadcasts stop and onProgress
         * returns true to FileFetcher.
         */
        boolean cancelled;
        
        ProgressListener(String fromUri, Intent input) {
            this.fromUri = fromUri;
            this.sourceIntent = input;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled)
                FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes, sourceIntent);
            return cancelled;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, but at least 2097152 bytes: a 100,000,000-byte total
            // gives 5,000,000, while 10,000,000 gives 500,000, so 2,097,152 is used; before
            // setTotalBytes the total is 0 and the floor applies.
            return Math.max((int)(totalBytes * 0.05), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Describe the request being handled; written on the worker thread in onHandleIntent and read
     * in onStartCommand on the main thread, so they are volatile.
     */
    private volatile long timestamp;
    private volatile String fromUri;
    private LocalBroadcastManager broadcastManager;
	/**
	 * Checked by onHandleIntent after downloadFile returns to choose the CANCELLED broadcast over
	 * DOWNLOADED.
	 */
	private volatile boolean cancelled;
    /**
     * Listener of the latest download, kept so a cancel or onDestroy can flag it; null until the
     * first download starts.
     */
    ProgressListener progressListener;
    
    public FileDownloader() {
        super("FileDownloader");
    }
    
    /**
     * Returns the target file on success, or the existing file when overwrite is false; returns
     * null for null arguments or after an IOException, once ERROR has been broadcast. An
     * IllegalArgumentException for an unguessable file name is not caught here.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
            Collection<String> unacceptHeaders, boolean overwrite, Intent input) {
        if (fromUri == null || toPath == null)
            return null;

        // Determine the actual file name.
        File file = new File(toPath);
        // A directory target gets a name guessed from the URL, e.g. a URL ending in
        // "/files/report.pdf" saved into a directory becomes that directory's "report.pdf".
        if (file.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            file = new File(file, fileName);
        }
        
        // Check if the file exists and whether or not to overwrite.
        if (!overwrite && file.exists())
            return file;

        // Get a wifi lock so wifi will stay on while we do our thing.
        WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE))
            .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // With reference counting off, the single release in the finally block frees the
                // lock.
                wifiLock.setReferenceCounted(false);
                try {
                    // If acquiring is unsupported, the stack trace is printed and the download
                    // goes on without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            
            String destPath = file.getAbsolutePath();
            // DOWNLOADING carries the resolved absolute path, which can differ from the requested
            // TO_PATH when that was a directory.
            broadcastDownloading(fromUri, destPath, input);
            progressListener = new ProgressListener(fromUri, new Intent(input));
            // Blocks until the fetch ends; the file is returned even if the fetch stopped on a
            // cancel, so the caller checks the cancelled flag itself.
            FileFetcher.fetch(fromUri, file, acceptHeader, unacceptHeaders, progressListener);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), input);
            return null;
        } finally {
            // Runs on success, on IOException and on any other exception, releasing the lock only
            // if it is still held.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
    }

    private void broadcastCancelled(String fromUri, Intent input) {
        Intent i = new Intent();
        i.setAction("com.caldarix.syakir.hosting_web.FileDownloader.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Keep the same extras as the original intent; a cancel-everything intent may have none.
        if (input != null && input.getExtras() != null)
            i.putExtras(input.getExtras());
        i.putExtra("com.caldarix.syakir.hosting_web.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(i);
    }
    
    private void broadcastDownloaded(String fromUri, String dstPath, Intent input) {
        Intent i = new Intent();
        i.setAction("com.caldarix.syakir.hosting_web.FileDownloader.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Keep the same extras as the original intent.
        if (input != null)
            i.putExtras(input.getExtras());
        i.putExtra("com.caldarix.syakir.hosting_web.extra.FROM_URI", fromUri);
        i.putExtra("com.caldarix.syakir.hosting_web.extra.TO_PATH", dstPath);
        broadcastManager.sendBroadcast(i);
    }
    
    private void broadcastDownloading(String fromUri, String dstPath, Intent input)  {
        Intent i = new Intent();
        i.setAction("com.caldarix.syakir.hosting_web.FileDownloader.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Keep the same extras as the original intent.
        if (input != null)
            i.putExtras(input.getExtras());
        i.putExtra("com.caldarix.syakir.hosting_web.extra.FROM_URI", fromUri);
        i.putExtra("com.caldarix.syakir.hosting_web.extra.TO_PATH", dstPath);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String fromUri, String message, Intent input) {
        Intent i = new Intent();
        i.setAction("com.caldarix.syakir.hosting_web.FileDownloader.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Keep the same extras as the original intent.
        if (input != null)
            i.putExtras(input.getExtras());
        i.putExtra("com.caldarix.syakir.hosting_web.extra.FROM_URI", fromUri);
        i.putExtra("com.caldarix.syakir.hosting_web.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The total is 0 until FileFetcher has called setTotalBytes.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent input) {
        Intent i = new Intent();
        i.setAction("com.caldarix.syakir.hosting_web.FileDownloader.broadcast.PROGRESS");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Keep the same extras as the original intent.
        if (input != null)
            i.putExtras(input.getExtras());
        i.putExtra("com.caldarix.syakir.hosting_web.extra.FROM_URI", fromUri);
        i.putExtra("com.caldarix.syakir.hosting_web.extra.PROGRESS_BYTES", progressBytes);
        i.putExtra("com.caldarix.syakir.hosting_web.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method sends through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Flags both the service and any running listener, so progress broadcasts stop if a fetch
        // outlives the service.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel is handled in onStartCommand and is not a download request.
        if ("com.caldarix.syakir.hosting_web.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Defaults: TIMESTAMP 0 and OVERWRITE true when the extra is absent.
        fromUri = intent.getStringExtra("com.caldarix.syakir.hosting_web.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.caldarix.syakir.hosting_web.extra.TIMESTAMP", 0);
        String dstPath = intent.getStringExtra("com.caldarix.syakir.hosting_web.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.caldarix.syakir.hosting_web.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptHeaders =
                intent.getStringArrayListExtra("com.caldarix.syakir.hosting_web.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.caldarix.syakir.hosting_web.extra.OVERWRITE", true);
        // A missing URI or target path gets an ERROR broadcast and no download.
        if (fromUri == null || dstPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File result = downloadFile(fromUri, dstPath, acceptHeader, unacceptHeaders, overwrite, intent);
            // Checked before the result, so a cancelled download reports CANCELLED even when a
            // file came back; a null result without a cancel means ERROR was already broadcast.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (result != null) {
                broadcastDownloaded(fromUri, result.getAbsolutePath(), intent);
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.caldarix.syakir.hosting_web.FileDownloader.action.CANCEL")) {
                // If we have a cancel intent, we verify that the url matches ours as well as the timestamp of the
                // request to make sure we aren't cancelling a newer request.  Timestamps of zero are allowed.
                String cancelUri = intent.getStringExtra("com.caldarix.syakir.hosting_web.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.caldarix.syakir.hosting_web.extra.TIMESTAMP", 0);
                // With a running request stamped 1000, a cancel stamped 900 is ignored as older,
                // one stamped 1000 or 1200 cancels, and a cancel stamped 0 always passes this
                // check.
                boolean shouldCancel = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;
                // A cancel with no URI stops whatever is running; a cancel with an empty URI
                // matches nothing.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && shouldCancel)) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    // Receivers hear CANCELLED here at once; onHandleIntent sends another when the
                    // running download returns with the flag set.
                    broadcastCancelled(fromUri, intent);
                    // stopSelf ends the service once the current request returns, which also drops
                    // any requests still queued.
                    stopSelf();
                }
            }
        }
        // Every intent, a cancel included, is still handed to IntentService, which queues it for
        // onHandleIntent; that skips a cancel, so it ends the service once nothing else is queued.
        return super.onStartCommand(intent, flags, startId);
    }

}
