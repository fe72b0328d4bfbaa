/*
 * Plays the tracks of one playlist in a service that is both started and bound. Action intents
 * reach onStartCommand, which plays, pauses, stops or moves the playlist's current index. Every
 * state change goes out as a local broadcast and is copied into the playlist's playerState. A PLAY
 * for a playlist the service doesn't hold fires the caller's load PendingIntent and stores the
 * request in the pending fields; the static hooks later hand over the loaded playlist on the main
 * thread, and the stored play starts then. Each track gets a new MediaPlayer, and failed tracks
 * are retried up to MAX_RETRIES times.
 */
package com.caldarix.syakir.hosting_web;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one Playlist with a MediaPlayer. Screens bind to it (LocalBinder) to read
 * its state, send it action intents to control it, and follow its local broadcasts.
 */
public class AudioService extends Service {
    /**
     * Stopped never has a player, and Preparing lasts until prepareAsync answers. Playing and
     * Paused always have a prepared player, which isPrepared and the position getters rely on.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Matched in onStartCommand; because the constants are private, callers build their start
     * intents with the get...Action methods.
     */
    private static final String ACTION_PLAY = "com.caldarix.syakir.hosting_web.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.caldarix.syakir.hosting_web.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.caldarix.syakir.hosting_web.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.caldarix.syakir.hosting_web.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.caldarix.syakir.hosting_web.audio.action.NEXT";
    /**
     * broadcast() adds CATEGORY_DEFAULT to each of these, so a receiver's IntentFilter must list
     * that category as well as the action to match.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.caldarix.syakir.hosting_web.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.caldarix.syakir.hosting_web.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.caldarix.syakir.hosting_web.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.caldarix.syakir.hosting_web.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.caldarix.syakir.hosting_web.broadcast.ERROR";
    /**
     * TRACK_INDEX, PLAYER_TYPE, PLAYLIST_ID and PLAYLIST_LOAD_INTENT are read from PLAY intents,
     * and PLAYER_TYPE is also put on STATE_CHANGED; the rest only ride on outgoing broadcasts.
     */
    private static final String EXTRA_TRACK_INDEX = "com.caldarix.syakir.hosting_web.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.caldarix.syakir.hosting_web.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.caldarix.syakir.hosting_web.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.caldarix.syakir.hosting_web.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.caldarix.syakir.hosting_web.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.caldarix.syakir.hosting_web.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.caldarix.syakir.hosting_web.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.caldarix.syakir.hosting_web.extra.ERROR_MESSAGE";
    // Retries of the current track after player errors before playback stops with ERROR.
    private static final int MAX_RETRIES = 3;

    // The running instance, for the static playlist hooks; set in onCreate, cleared in onDestroy.
    private static volatile AudioService instance;

    /** Retries used since the last reset; screens reset it to 0 on each user action. */
    public int retryCount;
    private LocalBroadcastManager broadcastManager;
    /**
     * One listener serves every player; each callback compares its player with the player field,
     * so callbacks from a replaced player are dropped.
     */
    private final PlayerListener playerListener = new PlayerListener();
    /**
     * Null while Stopped; playCurrent makes a new one for every track instead of reusing it.
     */
    private MediaPlayer player;
    // The item the player was started with; the playlist's current index may move away from it.
    private AudioItem playerItem;
    private PlaybackState state = PlaybackState.Stopped;
    // A PAUSE that came while the track was preparing: it stays paused once prepared.
    private boolean pauseWhenPrepared;
    private Playlist playlist;
    /**
     * Taken from each PLAY intent (0 when absent) and only echoed on STATE_CHANGED broadcasts.
     */
    private int playerType;
    // A PLAY waiting for its playlist to be loaded (see setAutoResume and onPlaylistLoaded).
    private boolean pendingPlay;
    /**
     * -1 means no index was asked for, so play resumes a paused track or uses the playlist's
     * current track.
     */
    private int pendingIndex = -1;
    /**
     * Compared with the id of each received playlist to tell whether it is the one the pending
     * play waits for.
     */
    private String pendingPlaylistId;

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent or binding arrives, because broadcast() uses it without a null
        // check.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder for each bind; it holds the service only weakly.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if(ACTION_PLAY.equals(action)) {
            this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY with no playlist id, or with the id already held, plays at once; any other id
            // must be loaded first. Example: holding A, a PLAY for B with index 3 stores (3, B)
            // and sends the load intent.
            if(playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
                // Another playlist: have the playlist manager load it, and play once it arrives.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                // Without a load intent the PLAY for another playlist is dropped, and the current
                // track goes on.
                if(loadIntent != null) {
                    this.pendingPlay = true;
                    this.pendingIndex = index;
                    this.pendingPlaylistId = playlistId;
                    try {
                        loadIntent.send();
                    } catch(PendingIntent.CanceledException e) {
                        // A cancelled PendingIntent means no load will come, so nothing waits any
                        // more; pendingIndex and pendingPlaylistId are only read while pendingPlay
                        // is set.
                        this.pendingPlay = false;
                    }
                }
            } else {
                this.play(index);
            }
        } else if(ACTION_PAUSE.equals(action)) {
            this.pause();
        } else if(ACTION_STOP.equals(action)) {
            this.stop();
        } else if(ACTION_PREVIOUS.equals(action)) {
            // previous() and next() move the current index first; playCurrent then restarts from
            // the beginning, even when the same item ends up current.
            if(this.playlist != null && this.playlist.previous()) {
                this.playCurrent();
            }
        } else if(ACTION_NEXT.equals(action)) {
            if(this.playlist != null && this.playlist.next(Playlist.AdvanceReason.MANUAL)) {
                this.playCurrent();
            }
        }
        // ACTION_START only makes sure the service runs.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The state is reset directly instead of through setState, so no STATE_CHANGED broadcast
        // goes out during destruction.
        this.releasePlayer();
        this.state = PlaybackState.Stopped;
        if(this.playlist != null) {
            this.playlist.playerState = PlaybackState.Stopped;
        }

        // The static hook is cleared only if it still points at this instance and not at a newer
        // one.
        if(instance == this) {
            instance = null;
        }

        super.onDestroy();
    }

    /**
     * Called by the playlist manager on its worker thread with a loaded playlist; handled on the
     * main thread by the running service, if any.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        postToService(loaded);
    }

    /** Like onPlaylistLoaded, for a playlist the manager has just expanded. */
    public static void onPlaylistExpanded(Playlist expanded) {
        postToService(expanded);
    }

    private static void postToService(final Playlist received) {
        // With no running service the playlist is dropped, not kept for a later service.
        if(received == null || instance == null) {
            return;
        }

        // Posted to the main thread, where the rest of the service state is changed. instance is
        // read again there because the service may be destroyed before the post runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if(service != null) {
                    service.takePlaylist(received);
                }
            }
        });
    }

    /**
     * Takes in a playlist that is the same as its own (keeping the current track), or any when it
     * has none or a pending play waits for it, then starts the pending play.
     */
    private void takePlaylist(Playlist received) {
        // A playlist is taken when the service holds none, when it has the held id, or when a
        // pending play waits for its id. Example: holding A with nothing pending, a received C is
        // ignored.
        boolean awaited = this.pendingPlay && received.id != null && received.id.equals(this.pendingPlaylistId);
        if(this.playlist != null && !received.isSameAs(this.playlist) && !awaited) {
            return;
        }

        // A new copy of the held playlist keeps the track that is playing: its index moves to the
        // first item that AudioItem.isSame matches. Without a match, the received index stays as
        // it came.
        if(this.playlist != null && this.playlist != received && received.isSameAs(this.playlist)) {
            AudioItem current = this.getCurrentItem();
            for(int i = 0; current != null && i < received.size(); i++) {
                if(AudioItem.isSame(received.getItem(i), current)) {
                    received.setCurrentIndex(i);
                    break;
                }
            }
        }

        // setPlaylist also copies the service state into the new playlist's playerState.
        this.setPlaylist(received);
        if(this.pendingPlay) {
            // The pending fields are cleared before play, so a later delivery can't start the same
            // request again.
            int index = this.pendingIndex;
            this.pendingPlay = false;
            this.pendingIndex = -1;
            this.pendingPlaylistId = null;
            this.play(index);
        }
    }

    /**
     * index -1 resumes a paused track, else plays the playlist's current track (or 0). A paused or
     * playing track at index goes on; any other track starts.
     */
    private void play(int index) {
        if(this.playlist == null) {
            return;
        }

        // Example: while Paused, index -1 resumes the paused player; while Stopped with current
        // index 2, track 2 plays; with no current track, track 0 plays.
        if(index == -1) {
            if(this.state == PlaybackState.Paused) {
                this.resume();
                return;
            }

            index = this.playlist.getCurrentIndex() != -1 ? this.playlist.getCurrentIndex() : 0;
        }

        // An index outside the playlist, or an empty playlist, does nothing and leaves the current
        // index alone.
        AudioItem item = this.playlist.getItem(index);
        if(item == null) {
            return;
        }

        // The current index moves even when the branch below keeps the same track going.
        this.playlist.setCurrentIndex(index);
        // If the same item is already loaded, nothing restarts. While Preparing this cancels a
        // pending pause, while Paused it resumes, and while Playing nothing changes.
        if(this.state != PlaybackState.Stopped && AudioItem.isSame(item, this.playerItem)) {
            this.pauseWhenPrepared = false;
            if(this.state == PlaybackState.Paused) {
                this.resume();
            }
            return;
        }

        this.playCurrent();
    }

    // Starts the playlist's current track from the beginning.
    private void playCurrent() {
        // The old player is released first, and player then points at the new one, so the old
        // player's callbacks no longer match.
        this.releasePlayer();
        AudioItem item = this.playlist != null ? this.playlist.getCurrentItem() : null;
        if(item == null) {
            // No current track ends playback through stop(), which may also end the service.
            this.stop();
            return;
        }

        this.playerItem = item;
        // A pause asked for the previous track does not carry over to this one.
        this.pauseWhenPrepared = false;
        MediaPlayer mediaPlayer = new MediaPlayer();
        // Assigned before the listeners are set, so the listener's identity check accepts this
        // player.
        this.player = mediaPlayer;
        mediaPlayer.setOnPreparedListener(this.playerListener);
        mediaPlayer.setOnCompletionListener(this.playerListener);
        mediaPlayer.setOnErrorListener(this.playerListener);
        // setState must come before the now-playing broadcast: once the state is no longer
        // Stopped, getNowPlayingText reads playerItem, the new track. The broadcasts go out as
        // STATE_CHANGED, TRACK_CHANGED, then NOW_PLAYING_TEXT_CHANGED.
        this.setState(PlaybackState.Preparing);
        this.broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        this.broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, this.getNowPlayingText()));
        try {
            if(item.isAsset()) {
                // Asset tracks are opened under the playlist's folder in the APK assets; for
                // example folder F and uri a.mp3 open F/a.mp3. openFd only works for assets stored
                // uncompressed.
                AssetFileDescriptor fd = this.getAssets().openFd(this.playlist.folder + "/" + item.uri);
                try {
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    closeQuietly(fd);
                }
            } else {
                // Other tracks go to the player as a parsed Uri, with this service as the Context.
                mediaPlayer.setDataSource(this, Uri.parse(item.uri));
            }

            // Preparation runs in the background; onPrepared or onError continues from here.
            mediaPlayer.prepareAsync();
        } catch(IOException | RuntimeException e) {
            // A failure to open the asset or set the source counts as a player error and uses the
            // same retry count.
            this.onPlayerError();
        }
    }

    /** The player keeps its own copy of the descriptor, so a failed close must not fail the track. */
    private static void closeQuietly(AssetFileDescriptor fd) {
        try {
            fd.close();
        } catch(IOException e) {
            // Nothing left to do with it.
        }
    }

    private void resume() {
        // Only a Paused state with a player resumes. A pause taken during preparation leaves the
        // player prepared but never started, and start() begins it here.
        if(this.player != null && this.state == PlaybackState.Paused) {
            this.player.start();
            this.setState(PlaybackState.Playing);
        }
    }

    private void pause() {
        // In Stopped or Paused a PAUSE does nothing.
        if(this.player != null && this.state == PlaybackState.Playing) {
            this.player.pause();
            this.setState(PlaybackState.Paused);
        } else if(this.state == PlaybackState.Preparing) {
            // The screen shows its pause button while a track prepares.
            this.pauseWhenPrepared = true;
        }
    }

    private void stop() {
        // Also reached when playCurrent finds no track, when completion reaches the end of the
        // playlist, and after the last failed retry.
        this.releasePlayer();
        this.setState(PlaybackState.Stopped);
        // Only ends the service once nothing is bound to it.
        this.stopSelf();
    }

    private void releasePlayer() {
        if(this.player != null) {
            this.player.release();
            this.player = null;
        }
    }

    // Retries the current track while retries are left, else stops and broadcasts ERROR.
    private void onPlayerError() {
        // Example: with retryCount 0, three failures retry the track (count 1, 2, 3) and the
        // fourth stops with ERROR. The count is reset only by a completed track or from outside,
        // so failures on different tracks add up.
        if(this.retryCount < MAX_RETRIES) {
            this.retryCount++;
            this.playCurrent();
            return;
        }

        // The message is built before stop(), while the failed track is still the player's item.
        String message = this.getString(R.string.unable_to_play, this.getNowPlayingText());
        // Stopped goes out first, so the ERROR message is what the screen shows last.
        this.stop();
        this.broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void setState(PlaybackState newState) {
        this.state = newState;
        // The playlist carries the same state, so code that reads the playlist sees what the
        // service sees.
        if(this.playlist != null) {
            this.playlist.playerState = newState;
        }

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, this.playerType);
        this.broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        this.broadcastManager.sendBroadcast(intent);
    }

    public PlaybackState getState() {
        return this.state;
    }

    public boolean isPlaying() {
        return this.state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return this.state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return this.state == PlaybackState.Stopped;
    }

    /** True while playing or paused with a prepared player. */
    public boolean isPrepared() {
        return this.player != null && (this.state == PlaybackState.Playing || this.state == PlaybackState.Paused);
    }

    /** True while playing a remote (not asset) track. */
    public boolean isStreaming() {
        return this.isPlaying() && this.playerItem != null && !this.playerItem.isAsset();
    }

    public int getCurrentPosition() {
        // -1 while Stopped or Preparing, when the player must not be asked.
        return this.isPrepared() ? this.player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return this.isPrepared() ? this.player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Ignored unless prepared. POSITION_CHANGED carries the requested position, not one read
        // back from the player.
        if(this.isPrepared()) {
            this.player.seekTo(position);
            this.broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    /** The track in the player, or the playlist's current track when stopped. */
    public AudioItem getCurrentItem() {
        if(this.state != PlaybackState.Stopped && this.playerItem != null) {
            return this.playerItem;
        }

        return this.playlist != null ? this.playlist.getCurrentItem() : null;
    }

    /** The current track's title (its URI without one), or no_track. */
    public String getNowPlayingText() {
        AudioItem item = this.getCurrentItem();
        if(item == null) {
            return this.getString(R.string.no_track);
        }

        // An empty title counts as no title.
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replaces the playlist without touching the player, so the loaded track keeps playing.
        this.playlist = playlist;
        if(playlist != null) {
            playlist.playerState = this.state;
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Stored on the playlist itself, so the setting goes with it when the playlist is
        // replaced; with no playlist it is lost.
        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the defaults OFF and SEQUENTIAL are reported.
        return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Sets or clears the pending play that waits for a playlist to be loaded. */
    public void setAutoResume(boolean autoResume) {
        // Only the flag changes; pendingIndex and pendingPlaylistId keep their last values.
        this.pendingPlay = autoResume;
    }

    /**
     * Callbacks of every MediaPlayer that playCurrent makes; each one first ignores a player that
     * is no longer current.
     */
    private final class PlayerListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            if(mediaPlayer != AudioService.this.player) {
                return;
            }

            // A PAUSE that came during preparation leaves the player prepared but not started, so
            // resume() can start it later.
            if(AudioService.this.pauseWhenPrepared) {
                AudioService.this.pauseWhenPrepared = false;
                AudioService.this.setState(PlaybackState.Paused);
            } else {
                mediaPlayer.start();
                AudioService.this.setState(PlaybackState.Playing);
            }
        }

        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            if(mediaPlayer != AudioService.this.player) {
                return;
            }

            // A track that played to its end clears the error retries.
            AudioService.this.retryCount = 0;
            Playlist current = AudioService.this.playlist;
            // COMPLETED lets repeatMode decide. ONE_TRACK plays the same track again; OFF after
            // the last track stops playback.
            if(current != null && current.next(Playlist.AdvanceReason.COMPLETED)) {
                AudioService.this.playCurrent();
            } else {
                AudioService.this.stop();
            }
        }

        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            // An error from a replaced player is swallowed without touching the retries.
            if(mediaPlayer == AudioService.this.player) {
                AudioService.this.onPlayerError();
            }
            // Handled, so no completion follows.
            return true;
        }
    }
}
