/*
 * Handles one request per intent: reads the track, folder and ringtone type extras, maps the type
 * to a public folder, copies or downloads the track there, records it in MediaStore and sets it as
 * the system default for that type. A missing item, uri or unknown type is rejected before any
 * storage work. Every failure after that funnels into one catch that sends ERROR with a message
 * naming the sound type; RINGTONE_SET is sent only after all steps succeed.
 */
package com.caldarix.syakir.hosting_web;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Copies a track into the public folder for a ringtone type (1 ringtone, 2 notification, 4 alarm:
 * RingtoneManager's types), adds it to MediaStore and makes it the default of that type. Sends a
 * local RINGTONE_SET broadcast, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        AudioItem item = intent.getParcelableExtra("com.caldarix.syakir.hosting_web.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.caldarix.syakir.hosting_web.SetRingtoneService.AUDIO_FOLDER");
        // A missing type gives 0, which getDirectory maps to null, so it ends in the
        // invalid-parameters error.
        int type = intent.getIntExtra("com.caldarix.syakir.hosting_web.SetRingtoneService.RINGTONE_TYPE", 0);
        String directory = getDirectory(type);
        if (item == null || item.uri == null || directory == null) {
            broadcastError(getString(R.string.error_invalid_parameters));
            return;
        }

        File file = null;
        try {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result is not checked; if the folder cannot be made, the copy below fails and
            // takes the error path.
            dir.mkdirs();
            file = new File(dir, getFileName(item));
            copyTrack(item, folder, file);
            Uri uri = addToMediaStore(item, file, type);
            // A null insert is turned into an IOException so it reaches the same error broadcast
            // as a failed copy.
            if (uri == null)
                throw new IOException("MediaStore insert failed for " + file);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            broadcastError(getString(R.string.unable_to_set_track, getString(getTypeLabel(type))));
            return;
        }

        Intent i = new Intent("com.caldarix.syakir.hosting_web.SetRingtoneService.RINGTONE_SET");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    private static String getDirectory(int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return Environment.DIRECTORY_RINGTONES;
        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
        case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;
        default:
            return null;
        }
    }

    /**
     * Only reached with a type getDirectory accepted, so the ringtone fallback covers
     * TYPE_RINGTONE.
     */
    private static int getTypeLabel(int type) {
        if (type == RingtoneManager.TYPE_NOTIFICATION)
            return R.string.notification_sound;
        if (type == RingtoneManager.TYPE_ALARM)
            return R.string.alarm_sound;
        return R.string.ringtone;
    }

    private static String getFileName(AudioItem item) {
        // An asset uri is a path under the playlist folder; URLUtil names a remote file.
        if (item.isAsset())
            return new File(item.uri).getName();
        // A URL ending in /song.mp3 gives song.mp3.
        return URLUtil.guessFileName(item.uri, null, null);
    }

    private static String getMimeType(String fileName) {
        // Locale.US keeps lowercasing independent of the device language; TONE.MP3 gives
        // audio/mpeg.
        String name = fileName.toLowerCase(Locale.US);
        if (name.endsWith(".wav"))
            return "audio/x-wav";
        if (name.endsWith(".mp3"))
            return "audio/mpeg";
        return "audio/*";
    }

    /** An asset comes from folder/uri (uri alone without a folder); any other track is fetched. */
    private void copyTrack(AudioItem item, String folder, File file) throws IOException {
        if (!item.isAsset()) {
            try {
                FileFetcher.fetch(item.uri, file, "audio/*", null, null);
            } catch (IOException e) {
                // A partly downloaded file is removed before the error is rethrown.
                file.delete();
                throw e;
            }
            return;
        }
        // Folder "sounds" and uri "a.wav" open the asset "sounds/a.wav".
        String assetPath = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
        InputStream in = getAssets().open(assetPath);
        try {
            FileFetcher.copy(in, file, null);
        } finally {
            // The asset stream is closed even when the copy throws.
            in.close();
        }
    }

    /** Replaces any earlier row for the same file. */
    private Uri addToMediaStore(AudioItem item, File file, int type) {
        String path = file.getAbsolutePath();
        // Picks the MediaStore volume that matches the file's path.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        // Deleting rows with the same DATA path first keeps a repeated request from leaving
        // duplicate entries for one file.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file.getName()));
        // The type was validated earlier, so exactly one of the three flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        return resolver.insert(contentUri, values);
    }

    private void broadcastError(String message) {
        Intent i = new Intent("com.caldarix.syakir.hosting_web.SetRingtoneService.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.caldarix.syakir.hosting_web.SetRingtoneService.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
