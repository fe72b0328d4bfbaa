/*
 * Drives the setting of ringtones, notification sounds and alarms under Robolectric, both through
 * the activity's context menu and through SetRingtoneService directly. A Media content provider
 * under the media authority records every inserted row. Tests use it to look up, from the default
 * sound URI, which file and flags were stored. Each test waits for the activity's track list
 * before choosing items. Tests then switch the WRITE_SETTINGS app-op, the storage permission and
 * the phone type to walk through the permission dialogs and refusals. A loopback HTTP server
 * serves a remote tone, and local broadcasts report each service outcome.
 */
package com.caldarix.syakir.hosting_web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneJobsTest {
    /** Stand-in for MediaStore's provider, missing under Robolectric: keeps the inserted rows. */
    public static class Media extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();
        public boolean onCreate() { return true; }
        /**
         * The returned id equals the new row count, so the first insert gets id 1. row() maps an
         * id back by subtracting one, and throws for an id never issued.
         */
        public Uri insert(Uri uri, ContentValues v) { rows.add(v); return ContentUris.withAppendedId(uri, rows.size()); }
        ContentValues row(Uri uri) { return rows.get((int) ContentUris.parseId(uri) - 1); }
        /**
         * The MIME type comes from the stored row, which the fetch test expects to be audio/mpeg.
         */
        public String getType(Uri uri) { return row(uri).getAsString("mime_type"); }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Prefix shared by the service's action and extra names, joined with a suffix at each use.
     */
    static final String S = "com.caldarix.syakir.hosting_web.SetRingtoneService.";
    HttpServer server;
    AppHarness harness;
    Media media;
    Audio499980 activity;

    @Before
    public void setUp() {
        harness = new AppHarness();
        // Created under the media authority, so inserts aimed at MediaStore reach this provider.
        media = Robolectric.buildContentProvider(Media.class).create("media").get();
        // External storage is reported as mounted before the activity starts.
        ShadowEnvironment.setExternalStorageState("mounted");
        activity = Robolectric.buildActivity(Audio499980.class).setup().get();
        // The track list fills asynchronously, so this wait ensures menu choices refer to loaded
        // tracks.
        harness.await(() -> ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter() != null
                && ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount() > 0);
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop(0);
    }

    /**
     * The group id picks the sound type (1 ringtone, 2 notification, 3 alarm, as the first test
     * shows), and the item id picks the track index.
     */
    void choose(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    /** Clicks a button of the latest dialog and returns the dialog's message. */
    String click(int button) {
        // Needs a dialog already shown. The message is read after the click and settle, from the
        // same dialog object.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        harness.settle();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    void canWrite(boolean yes) {
        // Sets this app's WRITE_SETTINGS app-op to allowed or errored, for the current uid and
        // package.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), yes ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void setsEachTypeFromAnAsset() throws Exception {
        canWrite(true);
        shadowOf(harness.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        String[] flags = { AudioColumns.IS_RINGTONE, AudioColumns.IS_NOTIFICATION, AudioColumns.IS_ALARM };
        for (int i = 0; i < 3; i++) {
            // RingtoneManager types are 1 for ringtone, 2 for notification and 4 for alarm, so i+1
            // fits the first two and alarm needs its own case: i=2 chooses group 3 and checks type
            // 4.
            int type = i == 2 ? RingtoneManager.TYPE_ALARM : i + 1;
            // Track i%2 runs 0, 1, 0, so the files are track_one, track_two and track_one.
            choose(i + 1, i % 2);
            harness.await(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, type) != null);
            // The default URI carries the id the Media provider issued, so row() recovers the
            // inserted values.
            ContentValues row = media.row(RingtoneManager.getActualDefaultRingtoneUri(activity, type));
            File file = new File(row.getAsString("_data"));
            String name = i % 2 == 0 ? "track_one.wav" : "track_two.wav", asset = "Audio499980/playlist_936861_714959_499980/" + name;
            // The copy goes to the public directory for its type, under the asset's own name and
            // with identical bytes.
            assertEquals(new File(Environment.getExternalStoragePublicDirectory(dirs[i]), name), file);
            assertArrayEquals(activity.getAssets().open(asset).readAllBytes(), Files.readAllBytes(file.toPath()));
            // Exactly one of the three flags is true: the one that matches this type.
            for (int f = 0; f < 3; f++)
                assertEquals(flags[f], f == i, row.getAsBoolean(flags[f]));
        }
    }

    @Test
    public void asksForWriteSettingsThenStorage() {
        canWrite(false);
        choose(3, 1);
        // Negative dismisses the write-settings request without opening the settings screen.
        assertEquals(activity.getString(R.string.write_settings_permission_request), click(DialogInterface.BUTTON_NEGATIVE));
        assertNull(shadowOf(activity).getNextStartedActivity());
        canWrite(true);
        // After the decline, even a successful result for code 50 leads to no storage permission
        // request.
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        canWrite(false);
        choose(3, 1);
        // Positive opens the system write-settings screen for a result, with request code 50.
        click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        canWrite(true);
        // With write access now granted, the result moves on to the storage permission request
        // with code 3. No service starts while that is pending.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
        assertNull(shadowOf(harness.app).peekNextStartedService());

        shadowOf(harness.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting storage completes the pending alarm choice from group 3, track 1.
        activity.onRequestPermissionsResult(3, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        harness.await(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void refusesLiveStreamAndRingtoneWithoutTelephony() {
        canWrite(true);
        shadowOf(harness.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Track 3 is a live stream, so choosing it as a notification sound is refused with a toast
        // naming the sound type.
        choose(2, 3);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        // With no phone radio, the ringtone choice from group 1 is refused too, and neither
        // refusal starts the service.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(1, 0);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(harness.app).peekNextStartedService());
    }

    @Test
    public void fetchesARemoteFileOrReportsTheError() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /tone.mp3 has a handler, so none.mp3 gets the server's default 404.
        server.createContext("/tone.mp3", x -> { x.sendResponseHeaders(200, 3); x.getResponseBody().write(new byte[] { 1, 2, 3 }); x.close(); });
        server.start();
        List<Intent> sent = new ArrayList<>();
        // An intent's categories must all appear in the filter, so the default category is added
        // to let broadcasts carrying it match.
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) { sent.add(i); }
        }, filter);
        File alarms = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS);
        for (String name : new String[] { "tone.mp3", "none.mp3" }) {
            AudioItem.Builder track = new AudioItem.Builder();
            track.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
            // count is taken before delivery, so each wait ends on this request's own broadcast.
            int count = sent.size() + 1;
            // The intent goes straight to the service, with an item that holds only a URI.
            harness.deliver(new Intent(activity, SetRingtoneService.class).putExtra(S + "AUDIO_ITEM", track.build())
                    .putExtra(S + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
            harness.await(() -> sent.size() == count);
        }
        // The first request succeeds. The second, for the missing file, reports an error.
        assertEquals(S + "RINGTONE_SET", sent.get(0).getAction());
        ContentValues row = media.row(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
        assertEquals(new File(alarms, "tone.mp3").getPath(), row.getAsString("_data"));
        assertEquals("audio/mpeg", row.getAsString("mime_type"));
        // The three bytes served are what was stored, and the failed download leaves no file
        // behind.
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(alarms, "tone.mp3").toPath()));
        assertEquals(activity.getString(R.string.unable_to_set_track, activity.getString(R.string.alarm_sound)),
                sent.get(1).getStringExtra(S + "ERROR_MESSAGE"));
        assertFalse(new File(alarms, "none.mp3").exists());
    }
}
