/*
 * Drives AudioService only through its action intents under Robolectric, with every media source
 * reported as a 5000 ms track that prepares at once. Each action is followed by settling the
 * harness. Errors and track ends are produced by invoking the newest shadow player's error
 * listener or by advancing the main looper's clock. Every player created is recorded, so a test
 * can tell a resume or a stop apart from a new player.
 */
package com.caldarix.syakir.hosting_web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService's rules, driven by its action intents over three remote tracks of 5 s. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the service's actions; send appends PLAY, PAUSE or STOP.
     */
    private static final String ACTION = "com.caldarix.syakir.hosting_web.audio.action.";
    private final List<MediaPlayer> players = new ArrayList<>();
    private AppHarness harness;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // MediaInfo(5000, 0) means a duration of 5000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Every created player is appended, so the last one is the one the service is using.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        harness = new AppHarness();
        service = harness.service(AudioService.class);
        String[] uris = {"http://127.0.0.1/0", "http://127.0.0.1/1", "http://127.0.0.1/2"};
        // The same three URIs fill each of setTracks' URI arrays, with type URL for each track.
        playlist = new Playlist.PlaylistExpander("p", "P").setTracks(uris, uris, uris, new String[] {"URL", "URL", "URL"}).expand();
        service.setPlaylist(playlist);
    }

    @Test
    public void errorsRetryTheTrackThreeTimesAndAnEndedTrackClearsTheCount() {
        send("PLAY", 0);
        error();
        assertEquals(1, service.retryCount);
        // 5500 ms passes the 5000 ms end, so track 0 ends, the retry count resets and track 1
        // starts.
        run(5500);
        assertEquals(0, service.retryCount);
        assertEquals(1, playlist.getCurrentIndex());
        // Each of three errors keeps the service playing the same track, with the count at 1, 2
        // and then 3.
        for (int retry = 1; retry <= 3; retry++) {
            error();
            assertTrue(service.isPlaying() && service.retryCount == retry);
        }
        int made = players.size();
        // A fourth error stops the service, and the unchanged player count shows that no new
        // player is made.
        error();
        assertTrue(service.isStopped());
        assertEquals(made, players.size());
    }

    @Test
    public void endOfPlaylistFollowsTheRepeatMode() {
        // The index after track 2 ends, by ordinal: OFF stays at 2 and stops, ONE_TRACK replays 2,
        // and ALL_TRACKS wraps to 0.
        int[] after = {2, 2, 0}; // OFF, ONE_TRACK, ALL_TRACKS
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            // Stopping first gives each mode a fresh start at track 2.
            send("STOP", -1);
            service.setRepeatMode(mode);
            send("PLAY", 2);
            int made = players.size();
            run(5500);
            assertEquals(mode.name(), after[mode.ordinal()], playlist.getCurrentIndex());
            assertEquals(mode.name(), mode != Playlist.RepeatMode.OFF, service.isPlaying());
            // Only the modes that keep playing create one more player for the next track.
            assertEquals(mode.name(), mode == Playlist.RepeatMode.OFF ? made : made + 1, players.size());
        }
    }

    @Test
    public void playResumesAPausedTrackAndRestartsAnyOther() {
        send("PLAY", 0);
        run(1000);
        send("PAUSE", -1);
        send("PLAY", -1);
        assertTrue(service.isPlaying() && service.getCurrentPosition() >= 1000);
        send("PAUSE", -1);
        // PLAY with the paused track's index resumes it, and a second PLAY on the playing track
        // leaves it alone, so the position holds and only one player exists.
        send("PLAY", 0);
        send("PLAY", 0);
        assertTrue(service.isPlaying() && service.getCurrentPosition() >= 1000);
        assertEquals(1, players.size());
        // A different index, or the same index after STOP, makes a new player starting from
        // position 0.
        send("PLAY", 1);
        assertEquals(2, players.size());
        send("STOP", -1);
        send("PLAY", 1);
        assertEquals(3, players.size());
        assertTrue(service.isPlaying() && service.getCurrentPosition() < 1000);
        // A pause while the next track prepares holds it paused once prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 1000));
        send("PLAY", 2);
        send("PAUSE", -1);
        // 1500 ms lets preparation finish, and the track stays paused at 0.
        run(1500);
        assertTrue(service.isPaused() && service.getCurrentPosition() == 0);
        send("PLAY", -1);
        assertTrue(service.isPlaying());
    }

    /**
     * An index of -1 goes with actions that name no track.
     */
    private void send(String action, int index) {
        harness.app.startService(new Intent(ACTION + action, null, harness.app, AudioService.class)
                .putExtra("com.caldarix.syakir.hosting_web.extra.TRACK_INDEX", index));
        harness.settle();
    }

    private void error() {
        // Errors go to the newest player, the one the service is using.
        shadowOf(players.get(players.size() - 1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        harness.settle();
    }

    private void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        harness.settle();
    }
}
