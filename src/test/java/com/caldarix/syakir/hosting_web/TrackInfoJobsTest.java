/*
 * Exercises track info and share through the activity's menus. It uses the app's own playlist, a
 * loopback stream server and Robolectric's media shadows. useStream() swaps in a one-track
 * live-stream playlist through the static playlist manager, which is why tearDown must clear it.
 * The gate latch can hold back the server's status page, so a test can cancel the info task while
 * its request is still pending. info() opens the progress dialog through context group 6 and
 * returns whichever dialog replaces it.
 */
package com.caldarix.syakir.hosting_web;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Track info and share, through Audio499980's menus as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoJobsTest {
    private static final String NL = System.lineSeparator();
    private AppHarness harness;
    private ActivityController<Audio499980> controller;
    private Audio499980 activity;
    private HttpServer server;
    /**
     * Starts with a count of zero, so the server answers at once until a test swaps in a closed
     * latch.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);

    @Before
    public void setUp() {
        harness = new AppHarness();
        controller = Robolectric.buildActivity(Audio499980.class).setup();
        activity = controller.get();
        harness.await(() -> ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter() != null
                && ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount() > 0);
    }

    @After
    public void tearDown() {
        // Releases any handler still blocked on the gate and clears the static current playlist,
        // which would otherwise carry over into the next test.
        gate.countDown();
        Audio499980_PlaylistManager.setCurrentPlaylist(null);
        if (server != null)
            server.stop(0);
    }

    /** Hands the activity, as the playlist manager does, a one-track playlist of a stream served by 127.0.0.1. */
    private void useStream() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", x -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                return;
            }
            // Like a SHOUTCAST server, only a browser gets the status page.
            String ua = x.getRequestHeaders().getFirst("User-Agent");
            // The fields are 12 listeners, 1 for online, 30 peak, 100 max, 25 unique and 128 kbps,
            // as the expected info text shows. The title after them keeps its own commas.
            byte[] body = "<html><body>12,1,30,100,25,128,Band, The - Song, Part 2</body></html>".getBytes("UTF-8");
            x.sendResponseHeaders(ua != null && ua.startsWith("Mozilla") ? 200 : 404, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        AudioItem.Builder item = new AudioItem.Builder();
        item.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        item.title = "Test Radio";
        // Eighty lines make the description tall enough for the dialog to scroll to 60 in the
        // recreation test.
        item.description = String.join(NL, Collections.nCopies(80, "On air."));
        item.type = AudioItem.TrackType.LIVE_STREAM;
        load(Collections.singletonList(item.build()));
    }

    private void load(List<AudioItem> items) {
        Playlist.Builder builder = new Playlist.Builder(activity);
        builder.path = "test";
        builder.items = items;
        Audio499980_PlaylistManager.setCurrentPlaylist(builder.build());
        // The broadcast tells the activity that the new current playlist is ready, and settle lets
        // it rebuild its list.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.caldarix.syakir.hosting_web.Audio499980.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        harness.settle();
    }

    private boolean context(int group, int index) {
        // The group picks the action (6 info, 4 share) and the item id picks the track index.
        RoboMenuItem menuItem = new RoboMenuItem();
        menuItem.setGroupId(group);
        menuItem.setItemId(index);
        return activity.onContextItemSelected(menuItem);
    }

    /** Opens track info: the progress dialog, then the info dialog. */
    private Dialog info(int index) {
        assertTrue(context(6, index));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Any newer dialog ends the wait: the task's result replaces the progress dialog.
        harness.await(() -> ShadowDialog.getLatestDialog() != progress);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Hidden fields read as null, so assertNull checks that a field is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void assetTrackShowsItsTagsAndDescription() {
        // The app's own descriptor of the asset is the data source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Metadata stored under that key is what the retriever returns for the asset track.
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_TITLE, "Tone Title");
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ARTIST, "Tone Artist");
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_YEAR, "2020");
        Dialog dialog = info(0);
        assertEquals("Tone Title", text(dialog, R.id.title_text));
        assertEquals("Tone Artist", text(dialog, R.id.artist_text));
        // There is no album tag, so both the album text and its heading are hidden.
        assertNull(text(dialog, R.id.album_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
        assertEquals("2020", text(dialog, R.id.year_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        // No description tag is registered, so this text comes from the app's own playlist entry.
        assertEquals("A short tone.", text(dialog, R.id.description_text));
    }

    @Test
    public void liveStreamShowsTheServersStatusPage() throws Exception {
        useStream();
        Dialog dialog = info(0);
        // The title shows the item's title, a blank line, then the song from the status page with
        // its commas intact.
        assertEquals("Test Radio" + NL + NL + "Band, The - Song, Part 2", text(dialog, R.id.title_text));
        // Online comes from the 1 in the second field, and the listener line combines the first
        // and fifth fields.
        assertEquals("Online" + NL + "Listeners: 12 (25 unique)" + NL + "Peak listeners: 30" + NL + "Max listeners: 100"
                + NL + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertNull(text(dialog, R.id.artist_text));
    }

    @Test
    public void remoteTrackWithoutTitleTagKeepsItsOwnTitle() {
        // Only an album tag is registered for the remote URL, so the playlist title Track Three
        // stays.
        ShadowMediaMetadataRetriever.addMetadata("http://example.com/audio/track_three.mp3", METADATA_KEY_ALBUM, "Remote Album");
        Dialog dialog = info(2);
        assertEquals("Track Three", text(dialog, R.id.title_text));
        assertEquals("Remote Album", text(dialog, R.id.album_text));
        assertNull(text(dialog, R.id.artist_text));
        assertEquals("A remote audio file.", text(dialog, R.id.description_text));
    }

    @Test
    public void infoDialogSurvivesRecreationAtItsScrollPosition() throws Exception {
        useStream();
        Dialog dialog = info(0);
        dialog.findViewById(R.id.scrollview).scrollTo(0, 60);
        assertEquals(60, dialog.findViewById(R.id.scrollview).getScrollY());
        // Recreation builds a new activity instance, which must be read again from the controller.
        controller.recreate();
        activity = controller.get();
        // Robolectric keeps showDialog's dialogs outside the Activity, so Android's restore of
        // managed dialogs is missing; this stands in for it (create and prepare dialog 2).
        activity.showDialog(2);
        Dialog restored = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, restored);
        // The scroll position comes back asynchronously, so the test waits for it instead of
        // checking at once.
        harness.await(() -> restored.findViewById(R.id.scrollview).getScrollY() == 60);
        assertEquals("Test Radio" + NL + NL + "Band, The - Song, Part 2", text(restored, R.id.title_text));
    }

    private String shared() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareFromOptionsAndContextMenus() {
        shadowOf(activity).clickMenuItem(R.id.share);
        // The options-menu share names Track One before any track is started here.
        assertEquals("Listening to Track One", shared());
        Playlist own = Audio499980_PlaylistManager.getCurrentPlaylist();
        // With a playlist whose items are null, share falls back to the app name.
        load(null);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Hosting Web", shared());
        load(own.items);
        assertTrue(context(4, 3));
        // Sharing a stream from the context menu adds its URL after its title.
        assertEquals("Listening to Example Radio http://example.com:8000/stream", shared());
        // Every data source reports 60000 ms, so the clicked track can prepare. Share then names
        // that playing track along with its URL.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        activity.onTrackClick(2);
        harness.await(() -> harness.service(AudioService.class).isPrepared());
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Track Three http://example.com/audio/track_three.mp3", shared());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        useStream();
        gate = new CountDownLatch(1);
        assertTrue(context(6, 0));
        Dialog progress = ShadowDialog.getLatestDialog();
        // Kept before cancelling, because the activity nulls its field on cancel.
        AsyncTask<?, ?, ?> task = activity.infoTask;
        progress.cancel();
        harness.settle();
        assertNull(activity.infoTask);
        assertTrue(task.isCancelled());
        // Releasing the gate lets the held request finish. Once the task has finished, no info
        // dialog has replaced the cancelled progress dialog.
        gate.countDown();
        harness.await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }
}
