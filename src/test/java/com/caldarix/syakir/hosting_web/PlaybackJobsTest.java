/*
 * Exercises the Audio499980 screen's player controls against the real AudioService under
 * Robolectric. Rows are tapped, buttons clicked and menu items chosen; then the harness settles
 * and both the service state and the views are checked. Tracks report a 10000 ms duration, so
 * advancing the main looper's clock past that ends a track. The RecyclerView is measured and laid
 * out by hand at 480 px wide, since a row's view holder exists only once it is laid out. Every
 * MediaPlayer created is recorded, so a resume can be told apart from a fresh start.
 */
package com.caldarix.syakir.hosting_web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The player controls of Audio499980 driving the real AudioService (tracks last 10 s). */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {
    private final List<MediaPlayer> players = new ArrayList<>();
    private AppHarness harness;
    private Audio499980 activity;
    private AudioService service;
    /**
     * The height that layOut gives the list; one test shrinks it to a single row so that scrolling
     * shows.
     */
    private int listHeight = 800;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        harness = new AppHarness();
        activity = Robolectric.buildActivity(Audio499980.class).setup().get();
        // The screen fills its list asynchronously, so tests begin only once rows exist.
        harness.await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > 0);
        // The same service instance that the screen's intents reach, used to check its state.
        service = harness.service(AudioService.class);
    }

    @Test
    public void tapOnRowPlaysIt() {
        tap(1);
        assertTrue(shows(R.id.pause) && !shows(R.id.play));
        assertEquals("Track Two", text(R.id.track_title));
        // The seek bar's maximum is the track's duration in ms.
        assertEquals(10000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        run(2500);
        // 2500 ms shows as "0:02", in whole seconds only.
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void pauseResumeStopByMenuAndButtonAndGotoCurrentTrack() {
        layOut();
        // A first layout gives a row's height, and shrinking the list to it leaves exactly one row
        // visible.
        listHeight = list().getChildAt(0).getHeight();
        list().setLayoutParams(new LinearLayout.LayoutParams(480, listHeight));
        tap(1);
        run(3000);
        list().scrollToPosition(0);
        layOut();
        // Scrolled to the top, the playing row 1 is out of view.
        assertEquals(0, activity.layoutManager.findLastVisibleItemPosition());
        menu(R.id.goto_current_track);
        layOut();
        // goto_current_track scrolled the playing row to the top, and with a current track no
        // toast appears.
        assertEquals(1, activity.layoutManager.findFirstVisibleItemPosition());
        assertEquals(0, ShadowToast.shownToastCount());
        click(R.id.pause);
        assertTrue(service.isPaused() && shows(R.id.play));
        click(R.id.play);
        assertTrue(service.isPlaying() && shows(R.id.pause));
        // Play after pause resumed the same player at the paused position.
        assertEquals(1, players.size());
        assertTrue(service.getCurrentPosition() >= 3000);
        menu(R.id.stop);
        assertTrue(service.isStopped() && shows(R.id.play));
        // Stop resets the elapsed time text.
        assertEquals("0:00", text(R.id.time_current));
        click(R.id.play);
        click(R.id.stop);
        assertTrue(service.isStopped() && shows(R.id.play));
        menu(R.id.goto_current_track);
        // With the service stopped there is no current track, and the menu item only shows a
        // toast.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nextAndPreviousMoveTheServiceOrTheList() {
        // The screen's own playlist; giving the service a different one shows that next and prev
        // move only the list's index while this playlist is not playing.
        Playlist own = ((PlaylistAdapter) list().getAdapter()).playlist;
        String[] other = {"http://127.0.0.1/other"};
        service.setPlaylist(new Playlist.PlaylistExpander("other", "Other").setTracks(other, other, other, new String[] {"URL"}).expand());
        click(R.id.next);
        assertEquals(1, own.getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, own.getCurrentIndex());
        // Moving the list's index does not start playback.
        assertTrue(service.isStopped());

        tap(0);
        click(R.id.next);
        assertEquals("Track Two", text(R.id.track_title));
        assertTrue(service.isPlaying() && service.getCurrentItem() == own.getItem(1));
        click(R.id.prev);
        assertEquals("Track One", text(R.id.track_title));
        // Tap, next and prev each made a new player.
        assertEquals(3, players.size());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tap(0);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        float y = bar.getHeight() / 2f;
        // Pressing near the left edge, then moving and releasing at the middle, drags the thumb to
        // about half the track.
        touch(bar, MotionEvent.ACTION_DOWN, 1, y);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, y);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y);
        harness.settle();
        // Progress is past 3000 of the 10000 ms, and the service seeks to exactly the bar's
        // progress.
        assertTrue(bar.getProgress() > 3000);
        assertEquals(bar.getProgress(), service.getCurrentPosition());
        assertEquals(TimeFormatter.format(bar.getProgress()), text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatByButtonsAndSubmenus() {
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        // The untinted filter, compared later to tell on from off.
        Object offTint = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertModes("Shuffle is on", "SHUFFLE", "OFF");
        assertNotEquals(offTint, shuffle.getColorFilter());
        Playlist playlist = service.getPlaylist();
        // Starts the first track in shuffle order; 10500 ms passes its end, so playback moves to
        // the second track in that order.
        tap(playlist.order.get(0));
        run(10500);
        assertEquals((int) playlist.order.get(1), playlist.getCurrentIndex());

        click(R.id.indicator_repeat);
        assertModes("Repeating the current song", "SHUFFLE", "ONE_TRACK");
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // An active repeat mode takes the same tint as active shuffle.
        assertEquals(shuffle.getColorFilter(), repeat.getColorFilter());
        // With ONE_TRACK, the track's end replays it instead of moving on, which makes a third
        // player.
        run(10000);
        assertEquals((int) playlist.order.get(1), playlist.getCurrentIndex());
        assertEquals(3, players.size());
        click(R.id.indicator_repeat);
        assertModes("Repeating all songs", "SHUFFLE", "ALL_TRACKS");
        click(R.id.indicator_repeat);
        assertModes("Repeat is off", "SHUFFLE", "OFF");
        assertEquals(offTint, repeat.getColorFilter());

        // The submenu items set the modes directly, and the latest toast text is still "Repeat is
        // off".
        menu(R.id.repeat_mode_single);
        menu(R.id.shuffle_mode_off);
        assertModes("Repeat is off", "SEQUENTIAL", "ONE_TRACK");
        assertEquals(offTint, shuffle.getColorFilter());
    }

    @Test
    public void playerErrorRetriesThenShowsTheError() {
        tap(0);
        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        harness.settle();
        // The first error retries with a new player while the service stays in the playing state.
        assertTrue(service.isPlaying() && players.size() == 2);
        // Errors keep going to each newest player until the retries run out and the service stops.
        while (!service.isStopped()) {
            shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            harness.settle();
        }
        // The title then reports the failure for the track that could not play.
        assertEquals("Unable to play Track One", text(R.id.track_title));
    }

    /** The latest toast, the stored modes and the service playlist's modes. */
    private void assertModes(String toast, String shuffle, String repeat) {
        // The preferences file where the screen stores its modes; absent keys read as SEQUENTIAL
        // and OFF.
        SharedPreferences prefs = activity.getSharedPreferences("com.caldarix.syakir.hosting_web.AudioActivity", 0);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertEquals(shuffle, prefs.getString("PLAYLIST_MODE", "SEQUENTIAL"));
        assertEquals(repeat, prefs.getString("REPEAT_MODE", "OFF"));
        assertEquals(shuffle, service.getShuffleMode().name());
        assertEquals(repeat, service.getRepeatMode().name());
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    private void tap(int row) {
        // Scrolls and lays out first, because findViewHolderForAdapterPosition has no holder for a
        // row that is not laid out.
        list().scrollToPosition(row);
        layOut();
        list().findViewHolderForAdapterPosition(row).itemView.performClick();
        harness.settle();
    }

    private void layOut() {
        RecyclerView list = list();
        // Exactly 480 px wide and listHeight tall, the size the layout checks rely on.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(listHeight, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, listHeight);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        harness.settle();
    }

    private void menu(int id) {
        // Chooses the item through the activity's options menu handling.
        shadowOf(activity).clickMenuItem(id);
        harness.settle();
    }

    private void run(long millis) {
        // Advances the main looper's clock, which fires timed work such as track ends, then
        // settles the harness.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        harness.settle();
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time 0 and the current time, with no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private MediaPlayer player() {
        // The newest player, the one the service plays.
        return players.get(players.size() - 1);
    }

    private boolean shows(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        // String.valueOf turns the view's CharSequence into a String.
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }
}
