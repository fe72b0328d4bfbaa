/*
 * Background loader for a saved audio cache. Each start intent is handled on the IntentService
 * worker, one at a time, and its outcome goes to local broadcast receivers instead of a return
 * value. FILENAME and MERGE_AND_DELETE are echoed in every result so a receiver can match it to
 * its request. The cancelled flag is checked only after the file has been read, so a destroyed
 * service drops the result rather than stopping the read.
 */
package com.caldarix.syakir.hosting_web;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private cache file named by FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService.putCache under that name, and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or
 * ERROR with FILENAME and MERGE_AND_DELETE. The merge itself is done by AudioCacheService.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set by onDestroy while a load may still run on the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    private void broadcast(String result, String filename, boolean mergeAndDelete) {
        Intent broadcast = new Intent();
        // The action is the prefix plus the result, e.g. "...AudioCacheLoader.broadcast.LOADED";
        // receivers must filter on these full names.
        broadcast.setAction("com.caldarix.syakir.hosting_web.AudioCacheLoader.broadcast." + result);
        // Receivers' filters must list the DEFAULT category, because every category on an intent
        // has to appear in a filter for it to match.
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.caldarix.syakir.hosting_web.extra.FILENAME", filename);
        broadcast.putExtra("com.caldarix.syakir.hosting_web.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // Set before the superclass shuts the worker down, so an onHandleIntent still running sees
        // it once its read returns.
        this.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, which a restarted service can receive, produces no broadcast at all.
        if(intent == null) {
            return;
        }

        String filename = intent.getStringExtra("com.caldarix.syakir.hosting_web.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.caldarix.syakir.hosting_web.extra.MERGE_AND_DELETE", false);
        // A missing or empty name still broadcasts ERROR, echoing the name as given, which may be
        // null.
        if(filename == null || filename.length() == 0) {
            this.broadcast("ERROR", filename, mergeAndDelete);
            return;
        }

        try {
            AudioCacheMap map = AudioCacheMap.load(this, filename);
            // A load cut short by onDestroy registers nothing.
            if(this.cancelled) {
                this.broadcast("CANCELLED", filename, mergeAndDelete);
            } else {
                AudioCacheService.putCache(filename, map);
                this.broadcast("LOADED", filename, mergeAndDelete);
            }
        } catch (FileNotFoundException e) {
            this.broadcast("FILE_NOT_FOUND", filename, mergeAndDelete);
        } catch (IOException e) {
            e.printStackTrace();
            this.broadcast("ERROR", filename, mergeAndDelete);
        }
    }
}
