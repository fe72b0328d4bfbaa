/*
 * Tracks which audio files are cached for one named cache file at a time, and runs their downloads
 * and deletions, while other services load, save and update the cache maps. Callers use the
 * AudioCacheControl methods or send action intents to onStartCommand. The service then starts
 * FileDownloader, AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater, and hears back from them
 * through four inner receivers that onCreate registers and onDestroy unregisters. Maps are handed
 * to those services through the static cacheMaps registry, keyed by file name. savingFilename and
 * loadingFilename stop a second saver or loader from starting for the same file. Every outcome is
 * reported to the app as an AudioCache local broadcast.
 */
package com.caldarix.syakir.hosting_web;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Registry of cache maps by file name, created on first putCache. startSaver registers a map
     * here and puts only the file name into the saver intent. The loader branches later read the
     * map back by name. Being static, entries outlive any one service instance.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file whose map is cacheMap; "" means none. Every download is tagged with
     * it, and the receivers compare incoming tags against it to tell results for the current map
     * from results for other files.
     */
    String currentFilename = "";
    /**
     * Attached to every map this service adopts. It turns a map's delete result into a DELETED
     * broadcast, or into an ERROR broadcast that carries the localized "unable to delete" message
     * with the path.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleteResult(String uri, String path, boolean deleted) {
            if(deleted) {
                AudioCacheService.this.broadcastDeleted(uri, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[]{path}));
            }

        }
    };
    /**
     * The initial map has only the delete callback. onCreate attaches statusListener to it, or
     * replaces it if it is the shared EMPTY map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Both fields hold System.currentTimeMillis values. lastChangeTime is bumped on every status
     * change and after a load. lastSaveTime is set only when the saver reports SAVED for
     * savingFilename.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private AudioCacheControl.StatusListener listener;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * The file a loader was last started for. startLoad will not start another loader for this
     * same name. The loader receiver clears it on a current-file load, a cancel or an error.
     */
    private String loadingFilename;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * A load to run once the pending save ends. Each saver outcome starts it and then clears it,
     * and startLoad clears it when it starts that name directly.
     */
    private String queuedLoadFilename = "";
    /**
     * Uris whose download was started here or reported as DOWNLOADING. The set is dropped back to
     * null whenever a removal empties it, and isPendingDownload treats null as empty.
     */
    private Set<String> pendingDownloads;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * The file a saver is running for. startSaver ignores requests for this name until a saver
     * result for it clears the field.
     */
    private String savingFilename;
    /**
     * Marks unsaved changes by bumping lastChangeTime, which later lets saveIfChanged write the
     * map. It broadcasts STATUS_CHANGE with the state's enum name and the uri, then forwards the
     * change to the optional extra listener.
     */
    private AudioCacheControl.StatusListener statusListener = new AudioCacheControl.StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheState state) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction("com.caldarix.syakir.hosting_web.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory("android.intent.category.DEFAULT");
            broadcast.putExtra("com.caldarix.syakir.hosting_web.extra.STATUS", state.name());
            broadcast.putExtra("com.caldarix.syakir.hosting_web.extra.FILE", uri);
            AudioCacheService.this.broadcastManager.sendBroadcast(broadcast);
            if(AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(uri, state);
            }

        }
    };
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Ignores a null or empty name. A null map removes that name's entry instead of storing null,
     * which a ConcurrentHashMap would reject anyway.
     */
    public static void putCache(String filename, AudioCacheMap map) {
        if(filename != null && filename.length() > 0) {
            if(cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if(cacheMaps != null) {
                if(map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }

    }

    /**
     * Reads the flag that markNotFound writes, using key "notfound_" plus the name in the private
     * preferences file "AudioCacheService". The name must not be null, because its length is read
     * first. An empty or unmarked name gives false.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if(filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(preferences != null) {
                notFound = preferences.getBoolean("notfound_" + filename, false);
            }
        }

        return notFound;
    }

    /**
     * Starts a save of the current map only when hasChangesSinceSave is true. startSaver still
     * drops the request if currentFilename is empty or a save of that file is already running.
     */
    private void saveIfChanged() {
        if(this.hasChangesSinceSave()) {
            this.startSaver(this.currentFilename, this.cacheMap);
        }

    }

    /**
     * Starts a save only for a non-empty name with a map, and skips it if that name is already
     * being saved. The map is registered under the name before the saver starts, and
     * savingFilename is set so duplicates are blocked until a saver broadcast clears it. The saver
     * is started as a foreground service.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if(filename != null && filename.length() > 0 && map != null && !filename.equals(this.savingFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, map);
            saverIntent.putExtra("com.caldarix.syakir.hosting_web.extra.FILENAME", filename);
            this.savingFilename = filename;
            ContextCompat.startForegroundService(this, saverIntent);
        }

    }

    /**
     * Returns null for a null or empty name, before any map is registered, or when no map is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        return filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null;
    }

    /**
     * Sets the preference that isNotFound reads. apply() writes to disk in the background, so the
     * flag is visible in memory right away.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }

    }

    /**
     * Example: a change at 1000 and a SAVED at 1500 give false, and a later change at 2000 gives
     * true. lastSaveTime is taken when SAVED arrives, not when the saver starts.
     */
    private boolean hasChangesSinceSave() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Built once and reused for the first download notification and for every progress update.
     * setOnlyAlertOnce keeps updates from alerting again, and setOngoing keeps the notification
     * from being swiped away while downloads run.
     */
    private NotificationCompat.Builder createNotificationBuilder() {
        if(this.notificationBuilder == null) {
            this.notificationBuilder = (new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")).setContentTitle(this.getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * ArraySet keeps one entry per uri, so download() and a later DOWNLOADING broadcast for the
     * same uri still leave a single entry.
     */
    private void addPendingDownload(String uri) {
        if(this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }

        this.pendingDownloads.add(uri);
    }

    /**
     * A generic error with an empty FILE extra and no message. It is used when a load, save or
     * download fails without a message of its own.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.caldarix.syakir.hosting_web.AudioCache.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.caldarix.syakir.hosting_web.extra.FILE", "");
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Saves this.cacheMap under the given name, even when that name is not currentFilename.
     */
    final void requestSave(String filename) {
        this.startSaver(filename, this.cacheMap);
    }

    /**
     * This and the other setters pass through to the current map. They do nothing once onDestroy
     * has set cacheMap to null.
     */
    public final void setProgress(String uri, int progress) {
        if(this.cacheMap != null) {
            this.cacheMap.setProgress(uri, progress);
        }

    }

    public final void setStatus(String uri, CacheItem.CacheState state) {
        if(this.cacheMap != null) {
            this.cacheMap.setStatus(uri, state);
        }

    }

    public final void setPosition(String uri, int position) {
        if(this.cacheMap != null) {
            this.cacheMap.setPosition(uri, position);
        }

    }

    /**
     * The named file stops being the current one. Nothing is saved here, and its map stays
     * registered under the name.
     */
    final void closeCache(String filename) {
        if(filename != null && filename.equals(this.currentFilename)) {
            this.currentFilename = "";
        }

    }

    /**
     * Sent for downloads into the current map and for downloads that AudioCacheUpdater recorded
     * into other cache files.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.caldarix.syakir.hosting_web.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.caldarix.syakir.hosting_web.extra.FROM_URI", uri);
        broadcast.putExtra("com.caldarix.syakir.hosting_web.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Makes a file the current one. If no map is registered for it, an empty map is created,
     * registered and filled by a new load. Otherwise the registered map takes over this service's
     * listeners and, when merge is set, gets the entries of the map held so far. Either way
     * currentFilename ends up as the given name.
     */
    final void switchCurrentFile(String filename, boolean merge) {
        AudioCacheMap existing = getCache(filename);
        if(existing == null) {
            this.cacheMap = new AudioCacheMap(this.deleteListener);
            this.cacheMap.statusListener = this.statusListener;
            putCache(filename, this.cacheMap);
            this.startLoad(filename);
        } else {
            // Rebinds the callbacks, so that a map a loader created reports deletes and status
            // changes to this service.
            existing.deleteCallback = this.deleteListener;
            existing.statusListener = this.statusListener;
            // Skipped when both are the same object, so a map is never merged into itself.
            if(merge && this.cacheMap != null && existing != this.cacheMap) {
                existing.mergeFrom(this.cacheMap);
            }

            this.cacheMap = existing;
        }

        this.currentFilename = filename;
    }

    /**
     * Returns true when the uri is already pending, is already cached with its file on disk, or a
     * downloader was started. Returns false when there is no map, the uri is empty, or there is no
     * connectivity. overwrite only bypasses the cached-file check.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked first, so a repeated request starts no second downloader and does not count
        // twice in activeDownloads.
        if(this.isPendingDownload(uri)) {
            return true;
        } else {
            if(this.cacheMap != null && uri != null && uri.length() > 0) {
                // A cached entry counts only if its file still exists. Otherwise execution falls
                // through and downloads the file again.
                if(!overwrite && this.cacheMap.isCached(uri)) {
                    String cachedPath = this.cacheMap.getFilePath(uri);
                    if(new File(cachedPath).exists()) {
                        this.cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.caldarix.syakir.hosting_web.AudioCache.broadcast.ALREADY_IN_CACHE");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        broadcast.putExtra("com.caldarix.syakir.hosting_web.extra.FROM_URI", uri);
                        broadcast.putExtra("com.caldarix.syakir.hosting_web.extra.TO_PATH", cachedPath);
                        this.broadcastManager.sendBroadcast(broadcast);
                        return true;
                    }
                }

                if(ConnectivityUtils.isAvailable()) {
                    Notification notification = this.createNotificationBuilder().setContentText("").build();
                    // activeDownloads counts queued downloads. Terminal downloader and updater
                    // broadcasts for tracked uris bring it down. At zero, the map is saved if
                    // changed and the notification is removed.
                    ++this.activeDownloads;
                    // Uses the same id as the progress updates, so those updates replace this
                    // notification instead of adding new ones.
                    this.startForeground(R.id.audio_download_notification, notification);
                    this.cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);
                    (new File(this.cacheMap.getDirectory())).mkdirs();
                    // The new file name is stored before getFilePath is read for the TO_PATH
                    // extra.
                    String fileName = this.cacheMap.createFileName(uri);
                    this.cacheMap.setFileName(uri, fileName);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.caldarix.syakir.hosting_web.extra.FROM_URI", uri);
                    downloadIntent.putExtra("com.caldarix.syakir.hosting_web.extra.TO_PATH", this.cacheMap.getFilePath(uri));
                    downloadIntent.putExtra("com.caldarix.syakir.hosting_web.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.caldarix.syakir.hosting_web.extra.AUTOPLAY", autoplay);
                    // The tag lets FileDownloaderReceiver tell, when the result arrives, whether
                    // it belongs to the current map or must be sent to AudioCacheUpdater because
                    // the current file changed in the meantime.
                    downloadIntent.putExtra("com.caldarix.syakir.hosting_web.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                    downloadIntent.putExtra("com.caldarix.syakir.hosting_web.extra.TIMESTAMP", System.currentTimeMillis());
                    if(autoplayIntent != null) {
                        downloadIntent.putExtra("com.caldarix.syakir.hosting_web.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    // The downloader always gets false here. The overwrite argument only decides
                    // whether the cached-file check above is skipped.
                    downloadIntent.putExtra("com.caldarix.syakir.hosting_web.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableTypes = new ArrayList<>();
                    unacceptableTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.caldarix.syakir.hosting_web.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                    this.startService(downloadIntent);
                    // Marked pending only after the downloader has started, so a failure before
                    // this point leaves nothing pending.
                    this.addPendingDownload(uri);
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Ignores a null or empty name and a name already being loaded. If the name was queued, the
     * queue is cleared so the load does not run again after the next save.
     */
    final void startLoad(String filename) {
        if(filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.caldarix.syakir.hosting_web.extra.FILENAME", filename);
            this.loadingFilename = filename;
            this.startService(loaderIntent);
            if(filename.equals(this.queuedLoadFilename)) {
                this.queuedLoadFilename = "";
            }
        }

    }

    final void broadcastDeleted(String uri, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.caldarix.syakir.hosting_web.AudioCache.broadcast.DELETED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.caldarix.syakir.hosting_web.extra.FROM_URI", uri);
        broadcast.putExtra("com.caldarix.syakir.hosting_web.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    public final void setCached(String uri, boolean cached) {
        if(this.cacheMap != null) {
            this.cacheMap.setCached(uri, cached);
        }

    }

    /**
     * Like broadcastError, but with a message and with the uri in the FILE extra.
     */
    final void broadcastErrorMessage(String uri, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.caldarix.syakir.hosting_web.AudioCache.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.caldarix.syakir.hosting_web.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.caldarix.syakir.hosting_web.extra.FILE", uri);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    final boolean isPendingDownload(String uri) {
        return this.pendingDownloads != null && uri != null && this.pendingDownloads.contains(uri);
    }

    /**
     * Shortcut for a plain download: no overwrite and no autoplay.
     */
    public final boolean downloadFile(String uri) {
        return this.download(uri, false, false, null);
    }

    /**
     * Returns false unless there is a map, a non-empty uri, connectivity and a cached entry. If
     * the file exists, it is deleted in the background and true is returned at once; the callback
     * later clears the cached flag, sets READY and broadcasts DELETED, or sends an error. If the
     * file is already gone, the entry is cleared right away with no broadcast. An empty path
     * returns true and changes nothing.
     */
    public final boolean deleteCachedFile(final String uri) {
        if(this.cacheMap != null && uri != null && uri.length() > 0 && ConnectivityUtils.isAvailable() && this.cacheMap.isCached(uri)) {
            final String path = this.cacheMap.getFilePath(uri);
            if(path != null && path.length() > 0) {
                if(new File(path).exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.TaskCallback() {
                        @Override
                        public final void onComplete(boolean deleted) {
                            if(deleted) {
                                AudioCacheService.this.cacheMap.setCached(uri, false);
                                AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                                AudioCacheService.this.broadcastDeleted(uri, path);
                            } else {
                                AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[]{path}));
                            }

                        }
                    });
                    deleteTask.execute(new String[]{path});
                    return true;
                }

                this.cacheMap.setCached(uri, false);
                this.cacheMap.setStatus(uri, CacheItem.CacheState.READY);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * After onDestroy this returns CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(String uri) {
        return this.cacheMap != null ? this.cacheMap.getItem(uri) : CacheItem.empty();
    }

    public final boolean hasItem(String uri) {
        return this.cacheMap != null ? this.cacheMap.hasItem(uri) : false;
    }

    public final boolean isCached(String uri) {
        return this.cacheMap != null ? this.cacheMap.isCached(uri) : false;
    }

    public final String getFilePath(String uri) {
        return this.cacheMap != null ? this.cacheMap.getFilePath(uri) : "";
    }

    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.caldarix.syakir.hosting_web.AudioCache.broadcast.LOADED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.caldarix.syakir.hosting_web.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.caldarix.syakir.hosting_web.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.caldarix.syakir.hosting_web.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns a new LocalBinder on each bind, giving in-process clients direct access to this
     * instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Sets up the notification channel and the starting map, then registers one receiver for each
     * helper service. Each registration is guarded by a null check, and registering the saver and
     * loader receivers also resets their in-flight names.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)this.getSystemService("notification");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW makes no sound. Creating a channel that already exists does not change
            // its importance, so repeated onCreate calls are harmless.
            NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // Replace a missing map or the shared empty placeholder with a fresh one
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.deleteListener);
        }

        // Attached here because the field initializer builds the map without a status listener.
        this.cacheMap.statusListener = this.statusListener;
        IntentFilter filter;
        if(this.downloaderReceiver == null) {
            filter = new IntentFilter("com.caldarix.syakir.hosting_web.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.caldarix.syakir.hosting_web.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.caldarix.syakir.hosting_web.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.caldarix.syakir.hosting_web.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.caldarix.syakir.hosting_web.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if(this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        if(this.saverReceiver == null) {
            filter = new IntentFilter("com.caldarix.syakir.hosting_web.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.caldarix.syakir.hosting_web.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.caldarix.syakir.hosting_web.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if(this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, filter);
                // Resets savingFilename so that saves started by an earlier instance, whose
                // results this receiver will not match, cannot block new saves.
                this.savingFilename = "";
            }
        }

        if(this.loaderReceiver == null) {
            filter = new IntentFilter("com.caldarix.syakir.hosting_web.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.caldarix.syakir.hosting_web.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.caldarix.syakir.hosting_web.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.caldarix.syakir.hosting_web.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if(this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
                this.loadingFilename = "";
            }
        }

        if(this.updaterReceiver == null) {
            filter = new IntentFilter("com.caldarix.syakir.hosting_web.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.caldarix.syakir.hosting_web.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.caldarix.syakir.hosting_web.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if(this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }

    }

    /**
     * Unregisters the helper receivers first and only then saves. savingFilename has just been
     * reset, so a save already running for the current file cannot block this last one.
     */
    @Override
    public void onDestroy() {
        if(this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if(this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }

        if(this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }

        if(this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        this.saveIfChanged();
        if(this.cacheMap != null) {
            // The map may stay in the static registry. Detaching the callbacks stops it from
            // calling into this destroyed instance.
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteCallback = null;
        }

        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action; both the intent and its action must be non-null. START and
     * SET_ITEM do nothing beyond making sure the service runs, and unknown actions are ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if(action.equals("com.caldarix.syakir.hosting_web.AudioCache.action.START")) {
            ;
        } else if(action.equals("com.caldarix.syakir.hosting_web.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.caldarix.syakir.hosting_web.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the current file.
            if((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }

            // When ONLY_IF_CHANGED is absent it defaults to false, which saves unconditionally.
            boolean onlyIfChanged = intent.getBooleanExtra("com.caldarix.syakir.hosting_web.extra.ONLY_IF_CHANGED", false);
            if(!onlyIfChanged || this.hasChangesSinceSave()) {
                this.requestSave(filename);
            }
        } else if(action.equals("com.caldarix.syakir.hosting_web.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.caldarix.syakir.hosting_web.extra.FILENAME");
            if((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }

            this.startLoad(filename);
        } else if(action.equals("com.caldarix.syakir.hosting_web.AudioCache.action.SET_ITEM")) {
            ;
        } else if(action.equals("com.caldarix.syakir.hosting_web.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.caldarix.syakir.hosting_web.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.caldarix.syakir.hosting_web.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.caldarix.syakir.hosting_web.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.caldarix.syakir.hosting_web.extra.AUTOPLAY_INTENT");
            // The return value is dropped; failures reach the app only through broadcasts, and a
            // lack of connectivity produces none.
            this.download(uri, overwrite, autoplay, autoplayIntent);
        } else if(action.equals("com.caldarix.syakir.hosting_web.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.caldarix.syakir.hosting_web.extra.FROM_URI");
            this.deleteCachedFile(uri);
        }

        // START_NOT_STICKY, so the system does not recreate a killed service with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles loader results. Plain loads are accepted only for the current file, and cancels and
     * errors only for loadingFilename. Loads marked MERGE_AND_DELETE fold another cache file into
     * the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if("com.caldarix.syakir.hosting_web.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.caldarix.syakir.hosting_web.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    if(intent.getBooleanExtra("com.caldarix.syakir.hosting_web.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded map into the current one, then delete its file
                        if(filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFilename)) {
                            // The loader's map for the source file is taken from the registry; if
                            // none was registered, nothing happens and nothing is broadcast.
                            AudioCacheMap loadedMap = AudioCacheService.getCache(filename);
                            if(loadedMap != null) {
                                loadedMap.deleteCallback = AudioCacheService.this.deleteListener;
                                loadedMap.statusListener = AudioCacheService.this.statusListener;
                                if(loadedMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                    // The loaded map receives the current map's entries. It then
                                    // becomes the current map and is registered under
                                    // currentFilename, so the entries end up under the current
                                    // file's name.
                                    loadedMap.mergeFrom(AudioCacheService.this.cacheMap);
                                }

                                AudioCacheService.this.cacheMap = loadedMap;
                                AudioCacheService.putCache(AudioCacheService.this.currentFilename, AudioCacheService.this.cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the source file lives. Deletion runs in
                                // the background and its result is ignored.
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if(file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.TaskCallback() {
                                        @Override
                                        public final void onComplete(boolean deleted) {
                                        }
                                    });
                                    deleteTask.execute(new String[]{path});
                                }

                                // Marks the source file as not found and drops its registry entry,
                                // so isNotFound reports it as gone and getCache no longer returns
                                // its map.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if(filename != null && filename.length() > 0 && AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(filename);
                                }

                                // Bumping the change time makes the next saveIfChanged write the
                                // merged map to the current file.
                                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                                AudioCacheService.this.broadcastLoaded(filename);
                            }
                        }
                    } else if(filename.equals(AudioCacheService.this.currentFilename)) {
                        // Adopts the map registered under the name, merging in the entries held so
                        // far. If no map is registered, the startLoad inside switchCurrentFile
                        // does nothing while loadingFilename still holds this name; it is cleared
                        // only afterwards.
                        AudioCacheService.this.switchCurrentFile(filename, true);
                        if(filename.equals(AudioCacheService.this.queuedLoadFilename)) {
                            AudioCacheService.this.queuedLoadFilename = "";
                        }

                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            } else if("com.caldarix.syakir.hosting_web.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.caldarix.syakir.hosting_web.extra.FILENAME");
                if(filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if("com.caldarix.syakir.hosting_web.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.caldarix.syakir.hosting_web.extra.FILENAME");
                if(intent.getBooleanExtra("com.caldarix.syakir.hosting_web.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if(filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if("com.caldarix.syakir.hosting_web.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.caldarix.syakir.hosting_web.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.caldarix.syakir.hosting_web.extra.MERGE_AND_DELETE", false);
                // Errors for merge-and-delete loads are silent; only a failed load of
                // loadingFilename is reported.
                if(!mergeAndDelete && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }

        }
    }

    /**
     * Handles saver results that match savingFilename; results for other names are ignored. Each
     * of the three outcomes clears savingFilename first, so that the queued load that follows can
     * start, and only SAVED moves lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if("com.caldarix.syakir.hosting_web.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.caldarix.syakir.hosting_web.extra.FILENAME");
                if(filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.caldarix.syakir.hosting_web.AudioCache.broadcast.SAVED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.caldarix.syakir.hosting_web.extra.FILENAME", filename);
                    AudioCacheService.this.broadcastManager.sendBroadcast(broadcast);
                    AudioCacheService.this.savingFilename = "";
                    // A queued load runs only after the save, whatever its outcome, so the load
                    // does not read the file while the save is still writing it.
                    if(AudioCacheService.this.queuedLoadFilename != null && AudioCacheService.this.queuedLoadFilename.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.queuedLoadFilename);
                        AudioCacheService.this.queuedLoadFilename = "";
                    }
                }
            } else if("com.caldarix.syakir.hosting_web.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.caldarix.syakir.hosting_web.extra.FILENAME");
                if(filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if(AudioCacheService.this.queuedLoadFilename != null && AudioCacheService.this.queuedLoadFilename.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.queuedLoadFilename);
                        AudioCacheService.this.queuedLoadFilename = "";
                    }
                }
            } else if("com.caldarix.syakir.hosting_web.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.caldarix.syakir.hosting_web.extra.FILENAME");
                if(filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if(AudioCacheService.this.queuedLoadFilename != null && AudioCacheService.this.queuedLoadFilename.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.queuedLoadFilename);
                        AudioCacheService.this.queuedLoadFilename = "";
                    }
                }
            }

        }
    }

    /**
     * Handles AudioCacheUpdater results, where KEY is the downloaded uri. A saved result always
     * broadcasts DOWNLOADED, but it changes the pending set and the counter only for uris still
     * pending. Cancels and errors are counted only for pending uris and broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            if("com.caldarix.syakir.hosting_web.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.caldarix.syakir.hosting_web.extra.KEY");
                if(key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.caldarix.syakir.hosting_web.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.caldarix.syakir.hosting_web.extra.AUTOPLAY", false);
                    PendingIntent autoplayIntent = null;
                    if(autoplay) {
                        autoplayIntent = intent.getParcelableExtra("com.caldarix.syakir.hosting_web.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored, and the download still
                                // counts as finished.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    if(AudioCacheService.this.isPendingDownload(key)) {
                        if(AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(key, path);
                        // Example: one active download goes 1 to 0, so the map is saved if changed
                        // and the foreground notification is removed. The clamp keeps extra
                        // terminal broadcasts from driving the count below zero.
                        --AudioCacheService.this.activeDownloads;
                        if(AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else if("com.caldarix.syakir.hosting_web.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.caldarix.syakir.hosting_web.extra.KEY");
                if(key != null && key.length() > 0 && AudioCacheService.this.isPendingDownload(key)) {
                    if(AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    --AudioCacheService.this.activeDownloads;
                    if(AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if("com.caldarix.syakir.hosting_web.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.caldarix.syakir.hosting_web.extra.KEY");
                if(key != null && key.length() > 0 && AudioCacheService.this.isPendingDownload(key)) {
                    if(AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    --AudioCacheService.this.activeDownloads;
                    if(AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }

        }
    }

    /**
     * Handles FileDownloader broadcasts. isCurrent is true when the download was tagged with the
     * current file. Events are applied to the current map when isCurrent is true or the map
     * already knows the uri.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.caldarix.syakir.hosting_web.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = cacheFilename != null && cacheFilename.equals(AudioCacheService.this.currentFilename);
            String uri;
            if("com.caldarix.syakir.hosting_web.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                uri = intent.getStringExtra("com.caldarix.syakir.hosting_web.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.hasItem(uri))) {
                    String toPath = intent.getStringExtra("com.caldarix.syakir.hosting_web.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                    // Re-adds the uri, so downloads that were not started through download() are
                    // tracked as well.
                    AudioCacheService.this.addPendingDownload(uri);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.caldarix.syakir.hosting_web.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.caldarix.syakir.hosting_web.extra.FROM_URI", uri);
                    broadcast.putExtra("com.caldarix.syakir.hosting_web.extra.TO_PATH", toPath);
                    AudioCacheService.this.broadcastManager.sendBroadcast(broadcast);
                }
            }

            String path;
            // DOWNLOADING also reaches the else chain below, but matches none of its actions.
            if("com.caldarix.syakir.hosting_web.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                uri = intent.getStringExtra("com.caldarix.syakir.hosting_web.extra.FROM_URI");
                if(uri != null && uri.length() > 0) {
                    if(isCurrent || AudioCacheService.this.cacheMap.hasItem(uri)) {
                        path = intent.getStringExtra("com.caldarix.syakir.hosting_web.extra.TO_PATH");
                        // Marks the uri cached and DOWNLOADED. Autoplay fires only if both the
                        // AUTOPLAY flag and its PendingIntent are present.
                        AudioCacheService.this.cacheMap.setCached(uri, true);
                        AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        PendingIntent autoplayIntent = null;
                        boolean autoplay = intent.getBooleanExtra("com.caldarix.syakir.hosting_web.extra.AUTOPLAY", false);
                        if(autoplay) {
                            autoplayIntent = intent.getParcelableExtra("com.caldarix.syakir.hosting_web.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Computed before the uri is removed from the pending set, because
                        // isPendingDownload would then return false and the counter would never
                        // come down.
                        boolean tracked = isCurrent || AudioCacheService.this.isPendingDownload(uri);
                        if(AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uri);
                            if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(uri, path);
                        if(tracked) {
                            --AudioCacheService.this.activeDownloads;
                            if(AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file: let the updater record it there
                    if(!isCurrent) {
                        path = intent.getStringExtra("com.caldarix.syakir.hosting_web.extra.TO_PATH");
                        // Forwarding needs a non-empty tag, uri and path. It runs even when the
                        // current map also knew the uri, so such a download is recorded both here
                        // and in its own cache file.
                        if(cacheFilename != null && cacheFilename.length() > 0 && uri != null && uri.length() > 0 && path != null && path.length() > 0) {
                            Intent updaterIntent = new Intent("com.caldarix.syakir.hosting_web.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null) {
                                // All downloader extras, including the autoplay ones, are copied
                                // over; the three puts that follow then set the tag, KEY and PATH
                                // that the updater reads.
                                Bundle extras = intent.getExtras();
                                updaterIntent.putExtras(extras);
                            }

                            updaterIntent.putExtra("com.caldarix.syakir.hosting_web.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.caldarix.syakir.hosting_web.extra.KEY", uri);
                            updaterIntent.putExtra("com.caldarix.syakir.hosting_web.extra.PATH", path);
                            // The updater's own SAVED, CANCELLED and ERROR broadcasts come back to
                            // AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else {
                if("com.caldarix.syakir.hosting_web.FileDownloader.broadcast.PROGRESS".equals(action)) {
                    uri = intent.getStringExtra("com.caldarix.syakir.hosting_web.extra.FROM_URI");
                    if(uri != null && uri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.hasItem(uri))) {
                        // Missing extras default to 0. Example: 5,000,000 of 10,000,000 bytes
                        // becomes setProgress(10000000, 5000000).
                        long progressBytes = intent.getLongExtra("com.caldarix.syakir.hosting_web.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.caldarix.syakir.hosting_web.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.caldarix.syakir.hosting_web.extra.TO_PATH");
                        path = "";
                        int separatorIndex;
                        if(toPath != null) {
                            // Show only the file name part of the target path
                            separatorIndex = toPath.lastIndexOf('/');
                            // A backslash is tried only when no slash is found.
                            // Example: "a/b/c.mp3" shows "c.mp3"; "c.mp3" stays as is.
                            if(separatorIndex < 0) {
                                separatorIndex = toPath.lastIndexOf('\\');
                            }

                            if(separatorIndex >= 0) {
                                // Skips the separator itself; a path ending in a separator shows
                                // an empty name.
                                separatorIndex += 1;
                                path = toPath.substring(separatorIndex);
                            } else {
                                path = toPath;
                            }
                        }

                        NotificationCompat.Builder builder = AudioCacheService.this.createNotificationBuilder().setContentText(path).setProgress((int)totalBytes, (int)progressBytes, false);
                        Notification notification = builder.build();
                        // Same id as startForeground, so the foreground notification is updated in
                        // place.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                } else if("com.caldarix.syakir.hosting_web.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    uri = intent.getStringExtra("com.caldarix.syakir.hosting_web.extra.FROM_URI");
                    if(uri != null && uri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.hasItem(uri))) {
                        // The CANCELLED status is set for any uri the map knows. The pending set
                        // and the counter change only for tracked downloads.
                        AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);
                        if(isCurrent || AudioCacheService.this.isPendingDownload(uri)) {
                            if(AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(uri);
                                if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }

                            --AudioCacheService.this.activeDownloads;
                            if(AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                } else if("com.caldarix.syakir.hosting_web.FileDownloader.broadcast.ERROR".equals(action)) {
                    uri = intent.getStringExtra("com.caldarix.syakir.hosting_web.extra.FROM_URI");
                    // Returns early for an empty uri, or for a download neither tagged with the
                    // current file nor known to the current map.
                    if(uri == null || uri.length() <= 0 || !isCurrent && !AudioCacheService.this.cacheMap.hasItem(uri)) {
                        return;
                    }

                    AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.caldarix.syakir.hosting_web.extra.ERROR_MESSAGE");
                    // The downloader's own message is used when there is one; otherwise a generic
                    // error is sent.
                    if(errorMessage != null && errorMessage.length() > 0) {
                        AudioCacheService.this.broadcastErrorMessage(uri, errorMessage);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }

                    if(isCurrent || AudioCacheService.this.isPendingDownload(uri)) {
                        if(AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uri);
                            if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        --AudioCacheService.this.activeDownloads;
                        if(AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

        }
    }
}
