/*
 * Runs the Audio499980 playlist manager's jobs the way the screen starts them, with the playlist
 * file in the app's files directory. A receiver records each manager broadcast as its action
 * suffix plus an optional status. Each test builds the screen with start, which waits for the
 * saved broadcast that ends every job. It then drives pause, stop, restart, menu refreshes or
 * direct service calls and compares the recorded sequence. The stored STATUS preference and the
 * file's contents are edited between steps to steer what the next start or restart does.
 */
package com.caldarix.syakir.hosting_web;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The playlist manager's jobs as Audio499980 starts them; events are its broadcasts, "ACTION STATUS". */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {
    /**
     * Prefix of the manager's broadcasts; the status extra uses a different prefix.
     */
    private static final String P = "com.caldarix.syakir.hosting_web.Audio499980.PlaylistManager";
    /**
     * Appended by the receiver and read by await and the asserts; a copy-on-write list lets each
     * read iterate over a snapshot while broadcasts append.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            String status = i.getStringExtra("com.caldarix.syakir.hosting_web.PlaylistManager.extra.STATUS");
            // 11 is the length of ".broadcast.", so P + ".broadcast.PLAYLIST_NOT_LOADED" with
            // status NOT_FOUND is recorded as "PLAYLIST_NOT_LOADED NOT_FOUND".
            events.add(i.getAction().substring(P.length() + 11) + (status != null ? " " + status : ""));
        }
    };
    private AppHarness harness;
    private ActivityController<Audio499980> screen;
    private File file;

    @Before
    public void setUp() {
        harness = new AppHarness();
        // The playlist file that the tests read, rewrite or corrupt.
        file = harness.app.getFileStreamPath("Audio499980_playlist.json");
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(P + ".broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(harness.app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Skipped when a test has already destroyed the screen and cleared the field.
        if (screen != null)
            screen.pause().stop().destroy();
        LocalBroadcastManager.getInstance(harness.app).unregisterReceiver(recorder);
    }

    private void start() {
        // Cleared first so that only this start's broadcasts are compared.
        events.clear();
        screen = Robolectric.buildActivity(Audio499980.class).setup();
        awaitSaved();
    }

    /** Every job here ends with the playlist saved. */
    private void awaitSaved() {
        harness.await(() -> events.contains("PLAYLIST_SAVED"));
    }

    /** Stops the screen and waits for the save (onStop's, or the running job's). */
    private void stop() {
        events.clear();
        screen.pause().stop();
        awaitSaved();
        // Cleared again so that the next step's sequence starts empty.
        events.clear();
    }

    private Playlist shown() {
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        Playlist playlist = ((PlaylistAdapter) list.getAdapter()).playlist;
        // The list shows every item of the adapter's playlist.
        assertEquals(playlist.size(), list.getAdapter().getItemCount());
        return playlist;
    }

    private JSONObject saved() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    private void save(JSONObject json) throws Exception {
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
    }

    @Test
    public void firstStartExpandsAndSaves() throws Exception {
        start();
        // With no file yet, the load reports NOT_FOUND, and then the list is expanded and saved.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        // The .m3u at example.com can't be read offline and is left out
        assertEquals(4, shown().size());
        assertEquals("Track One", shown().getItem(0).title);
        assertEquals(4, saved().getJSONArray("items").length());
    }

    @Test
    public void laterStartLoadsTheFileUnlessItIsStale() throws Exception {
        start();
        stop();
        screen.destroy();
        JSONObject json = saved();
        json.getJSONArray("items").getJSONObject(0).put("title", "From file");
        save(json);
        start();
        // A fresh file is used as it is, as the edited title shows, and is saved again.
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), events);
        assertEquals("From file", shown().getItem(0).title);
        stop();
        screen.destroy();
        // A timestamp 25 hours old makes the file stale, so the list is expanded afresh and the
        // edited title is gone.
        save(saved().put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L));
        start();
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals("Track One", shown().getItem(0).title);
    }

    @Test
    public void corruptFileIsAnErrorAndTheListIsExpandedAgain() throws Exception {
        // Truncated JSON fails to parse.
        Files.write(file.toPath(), "{\"items\": [".getBytes("UTF-8"));
        start();
        assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(4, shown().size());
    }

    @Test
    public void refreshShowsProgressWhileItExpands() {
        start();
        Playlist before = shown();
        MenuItem refresh = ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        events.clear();
        shadowOf(screen.get()).clickMenuItem(R.id.refresh);
        // The refresh item's action view stays expanded while the job runs and collapses after it.
        assertTrue(refresh.isActionViewExpanded());
        awaitSaved();
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        // Refresh gives the adapter a new Playlist object.
        assertNotSame(before, shown());
        assertEquals(4, shown().size());
        assertFalse(refresh.isActionViewExpanded());
        // The manager has lost the playlist to expand (e.g. a new process): ERROR_EXPANDING
        shadowOf(screen.get()).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        Audio499980_PlaylistManager.setCurrentPlaylist(null);
        harness.await(() -> events.contains("ERROR ERROR_EXPANDING"));
        // The error collapses the refresh view just as a finished job does.
        assertFalse(refresh.isActionViewExpanded());
        // Left while the manager expands (busy, so onStop doesn't save): AudioService gets the new tracks
        shadowOf(screen.get()).clickMenuItem(R.id.refresh);
        // Stored directly so the stop below finds EXPANDING, and the save it awaits is the running
        // job's.
        harness.app.getSharedPreferences(P, 0).edit().putString("STATUS", "EXPANDING").commit();
        stop();
        // The four expanded tracks reached AudioService.
        assertEquals(4, harness.service(AudioService.class).getPlaylist().size());
        screen.destroy();
        screen = null;
    }

    @Test
    public void stopSavesAndRestartReloadsOrExpandsBySavedStatus() {
        start();
        stop();
        // Restarting after the save made at stop reloads the file.
        screen.restart().resume();
        awaitSaved();
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), events);
        stop();
        // An expansion whose save never came
        harness.app.getSharedPreferences(P, 0).edit().putString("STATUS", "EXPANDED").commit();
        screen.restart().resume();
        awaitSaved();
        // EXPANDED without a save makes the restart expand and save again rather than load.
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
    }

    @Test
    public void cancelDuringLoadWins() {
        // The manager's worker looper, read by reflection from its mServiceLooper field; pausing
        // it queues the load without running it.
        Looper worker = ReflectionHelpers.getField(harness.service(Audio499980_PlaylistManager.class), "mServiceLooper");
        shadowOf(worker).pause();
        harness.deliver(Audio499980_PlaylistManager.createLoadIntent(harness.app, "Audio499980_playlist.json"));
        // The cancel reaches the service while its worker holds the load, before Android destroys
        // the service that stopped itself.
        harness.service(Audio499980_PlaylistManager.class).onStartCommand(new Intent(P + ".action.CANCEL", null, harness.app, Audio499980_PlaylistManager.class), 0, 2);
        // Unpausing runs the held load, which must find the cancel and end with CANCELLED_LOADING.
        shadowOf(worker).unPause();
        harness.await(() -> events.contains("ERROR CANCELLED_LOADING"));
        // The status read back from storage is the cancel, not a finished load.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio499980_PlaylistManager.readStatus(harness.app));
    }
}
