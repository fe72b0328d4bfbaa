/*
 * Foreground worker that records a download in a cache map that may not be in memory yet.
 * onHandleIntent acts only on the SET_DOWNLOADED action; setDownloaded checks the extras, gets the
 * map from AudioCacheService's registry or from disk, updates the item, saves it, and reports
 * through a local broadcast that echoes the request's extras. Because a map read here is
 * registered, later AudioCacheSaver or AudioCacheService calls work on the same object.
 */
package com.caldarix.syakir.hosting_web;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than AudioCacheService's current one.
 * SET_DOWNLOADED marks KEY cached and DOWNLOADED, with PATH's file name, in the map of
 * AUDIO_CACHE_FILENAME (the registered one, else read from the file, else a new one, which is then
 * registered), saves that map to its file and broadcasts SAVED, CANCELLED or ERROR with KEY, PATH,
 * AUTOPLAY and AUTOPLAY_INTENT. Autoplay itself is left to AudioCacheService.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Copies the extras from the request instead of taking parameters, so every result carries
     * exactly what was asked for, with AUTOPLAY false when absent.
     */
    private void broadcast(String result, Intent input) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.caldarix.syakir.hosting_web.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.caldarix.syakir.hosting_web.extra.AUDIO_CACHE_FILENAME", input.getStringExtra("com.caldarix.syakir.hosting_web.extra.AUDIO_CACHE_FILENAME"));
        broadcast.putExtra("com.caldarix.syakir.hosting_web.extra.KEY", input.getStringExtra("com.caldarix.syakir.hosting_web.extra.KEY"));
        broadcast.putExtra("com.caldarix.syakir.hosting_web.extra.PATH", input.getStringExtra("com.caldarix.syakir.hosting_web.extra.PATH"));
        broadcast.putExtra("com.caldarix.syakir.hosting_web.extra.AUTOPLAY", input.getBooleanExtra("com.caldarix.syakir.hosting_web.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent = input.getParcelableExtra("com.caldarix.syakir.hosting_web.extra.AUTOPLAY_INTENT");
        // An absent pending intent leaves the extra out instead of storing null.
        if(autoplayIntent != null) {
            broadcast.putExtra("com.caldarix.syakir.hosting_web.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // NOTIFICATION_ID + 1 keeps this notification apart from AudioCacheSaver's, so one
        // service's stopForeground does not remove the other's while both run.
        this.startForeground(AudioCacheSaver.NOTIFICATION_ID + 1, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        this.stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Other actions and null intents are ignored without any broadcast.
            if(intent != null && "com.caldarix.syakir.hosting_web.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
                this.setDownloaded(intent);
            }
        } finally {
            this.stopForeground(true);
        }
    }

    private void setDownloaded(Intent intent) {
        String filename = intent.getStringExtra("com.caldarix.syakir.hosting_web.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.caldarix.syakir.hosting_web.extra.KEY");
        String path = intent.getStringExtra("com.caldarix.syakir.hosting_web.extra.PATH");
        // Any missing or empty extra gives ERROR before a map is touched.
        if(filename == null || filename.length() == 0 || key == null || key.length() == 0 || path == null || path.length() == 0) {
            this.broadcast("ERROR", intent);
            return;
        }

        // Checked once, before the map is read; a cancel that arrives later does not stop the
        // save.
        if(this.cancelled) {
            this.broadcast("CANCELLED", intent);
            return;
        }

        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if(map == null) {
                try {
                    // A missing file is not an error: it starts a new map without a delete
                    // callback.
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }

                // Registering the read or new map lets the next update to the same file name find
                // it in memory instead of reading the file again.
                AudioCacheService.putCache(filename, map);
            }

            // Only the file's name is stored, e.g. PATH "/x/Music/song.mp3" stores "song.mp3";
            // getFilePath later joins it to getDirectory.
            map.setFileName(key, (new File(path)).getName());
            map.setCached(key, true);
            // A map read or created here has no status listener, so only a map that was already
            // registered with one notifies.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // save takes the class-wide lock, so it waits for any save of another map that is
            // already running.
            map.save(this, filename);
            this.broadcast("SAVED", intent);
        } catch (IOException e) {
            e.printStackTrace();
            this.broadcast("ERROR", intent);
        }
    }
}
