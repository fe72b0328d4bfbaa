/*
 * Foreground worker that persists a live audio cache map. Each start first puts the service in the
 * foreground with a shared low-importance notification; the worker thread then looks up the
 * registered map and writes it with AudioCacheMap.save, which replaces the file in one step.
 * Results go out as local broadcasts keyed by the file name. createNotification is also used by
 * AudioCacheUpdater, which posts under NOTIFICATION_ID + 1.
 */
package com.caldarix.syakir.hosting_web;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that private file and
 * broadcasts SAVED, CANCELLED or ERROR with FILENAME. Started with startForegroundService, so it
 * goes to the foreground as each start arrives.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Kept apart from R.id.audio_download_notification, so stopForeground here never removes
     * AudioCacheService's download notification.
     */
    static final int NOTIFICATION_ID = 0x0cac4e01;
    /**
     * Set by onDestroy and checked once before the save, so a save already running completes.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The quiet notification AudioCacheSaver and AudioCacheUpdater show while they work, on the
     * "audio_cache" channel, which is created here too when AudioCacheService has not done it.
     */
    static Notification createNotification(Context context) {
        // Notification channels exist only from Android O on; earlier versions ignore the channel
        // id given to the builder.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if(manager != null && manager.getNotificationChannel("audio_cache") == null) {
                NotificationChannel channel = new NotificationChannel("audio_cache", context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }
        }

        // Ongoing, so the user cannot swipe it away while it is shown, and without a timestamp;
        // setOnlyAlertOnce stops repeated posts from alerting again.
        return (new NotificationCompat.Builder(context, "audio_cache")).setContentTitle(context.getString(R.string.app_name)).setSmallIcon(android.R.drawable.stat_sys_download).setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false).build();
    }

    private void broadcast(String result, String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.caldarix.syakir.hosting_web.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.caldarix.syakir.hosting_web.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs on every start, before the intent is queued, because a service
        // started with startForegroundService must call it within a few seconds.
        this.startForeground(NOTIFICATION_ID, createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        // Also removes the notification if the service is destroyed with a start still pending.
        this.stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if(intent == null) {
                return;
            }

            String filename = intent.getStringExtra("com.caldarix.syakir.hosting_web.extra.FILENAME");
            AudioCacheMap map = AudioCacheService.getCache(filename);
            // With no map registered under the name, ERROR is sent rather than writing an empty
            // map over the saved file.
            if(map == null) {
                this.broadcast("ERROR", filename);
            } else if(this.cancelled) {
                this.broadcast("CANCELLED", filename);
            } else {
                try {
                    map.save(this, filename);
                    this.broadcast("SAVED", filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    this.broadcast("ERROR", filename);
                }
            }
        } finally {
            // Leaves the foreground on every path, including the early return for a null intent.
            this.stopForeground(true);
        }
    }
}
