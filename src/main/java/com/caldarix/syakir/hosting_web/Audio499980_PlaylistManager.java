package com.caldarix.syakir.hosting_web;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The PlaylistManager class manages asynchronously (in the background) a playlist.
 * 
 * In particular, it loads, saves, and expands playlists.
 * 
 * It is an extended IntentService; each operation is requested with an Intent carrying one of the
 * ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE or ACTION_CANCEL actions.
 * 
 * 	Use createLoadIntent() to build an Intent that loads a playlist from the given file.
 * 
 * 		Note that if filename is null or empty, the attempt to load a playlist is
 * 		ignored and an ERROR_LOADING broadcast is issued.
 * 
 *  When the playlist has been loaded, an ACTION_EXPAND Intent expands it from the
 * 		String array resources given in its extras.
 * 
 * When it finishes a given operation, it sends a local broadcast with the appropriate information.
 * The last status is also kept in the shared preferences.
 */
public class Audio499980_PlaylistManager extends IntentService {
	/**
	 * Static so other components can reach the playlist without binding to the service. It lasts
	 * only as long as the process.
	 */
	private static Playlist currentPlaylist;
	// The playlist file currently being loaded or saved
	private volatile Playlist.PlaylistFile playlistFile;
	// The expander of the playlist currently being expanded
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Persisted copies of this value are what isBusy(), isLoading() and isExpanding() read, so
	 * every change is written with writeStatus().
	 */
	private volatile PlaylistStatus status;
	// Set by onStartCommand() when a cancel request arrives
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	private static final String ACTION_LOAD = "com.caldarix.syakir.hosting_web.Audio499980.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.caldarix.syakir.hosting_web.Audio499980.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.caldarix.syakir.hosting_web.Audio499980.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.caldarix.syakir.hosting_web.Audio499980.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.caldarix.syakir.hosting_web.Audio499980.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.caldarix.syakir.hosting_web.Audio499980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.caldarix.syakir.hosting_web.Audio499980.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.caldarix.syakir.hosting_web.Audio499980.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.caldarix.syakir.hosting_web.Audio499980.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PREFS_NAME = "com.caldarix.syakir.hosting_web.Audio499980.PlaylistManager";
	private static final String STATUS_TAG = "STATUS";
	private static final String EXTRA_FILENAME = "com.caldarix.syakir.hosting_web.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RESOURCE_ID = "com.caldarix.syakir.hosting_web.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESOURCE_ID = "com.caldarix.syakir.hosting_web.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.caldarix.syakir.hosting_web.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.caldarix.syakir.hosting_web.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.caldarix.syakir.hosting_web.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.caldarix.syakir.hosting_web.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.caldarix.syakir.hosting_web.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.caldarix.syakir.hosting_web.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** This is a public function you can call to get the PlaylistService's preferences name followed by a period. */
	public static String getPrefix()
	{
		return PREFS_NAME + ".";
	}

	public Audio499980_PlaylistManager() {
		super("Audio499980_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}	// Audio499980_PlaylistManager()

	/** Creates an Intent that loads the playlist saved in the given file, whatever its age. */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio499980_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns off the age check in loadPlaylist(), so a playlist of any age is loaded.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/** Reports that the playlist is busy saving.  (Note that it may be the case that it is expanding as well). */
	static boolean isBusy(ContextWrapper cw)
	{
		// Reads the persisted status, so it works without a running service instance.
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/** Reports that the playlist is busy loading or expanding. */
	static boolean isLoading(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/** Reports that the playlist is busy expanding. */
	static boolean isExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}

	/** Access the current audio playlist */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/** Set the current audio playlist */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called for every Intent sent to this service.
	 * A cancel request is handled here at once, so that the operation running in
	 * onHandleIntent() can be stopped; all other Intents are passed on to the IntentService.
	 */
	@Override
	public int onStartCommand(Intent startIntent, int flags, int startId) {

		if(startIntent != null)
		{
			String action = startIntent.getAction();
			// A cancel has to be handled here, on the main thread, because the IntentService
			// queues Intents and runs onHandleIntent() one at a time, so a queued cancel would
			// only run after the operation it is meant to stop. The flags set here are volatile so
			// the worker thread sees them.
			if(ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				// I'm not going to wait for the buffered output to finish.
				if(playlistFile != null){
					playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if(playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service runs onDestroy(), which cancels a pending or running
				// expansion.
				this.stopSelf();
			}
		}
		// The cancel Intent is still queued like any other; onHandleIntent() ignores it.
		return super.onStartCommand(startIntent, flags, startId);
	}

	/**
	 * Respond to the Intent passed in:
	 * <p>
	 * Handles ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE and ACTION_CANCEL.
	 * 
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				status = PlaylistStatus.LOADING;
				writeStatus(status);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Maximum age of the saved playlist; 0 or less means any age is accepted
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // Default: 1 day
				if(filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// loadPlaylist() runs to its end even when a cancel arrives meanwhile, so
					// cancellation is checked only after it returns and takes priority over any
					// playlist it produced.
					if(this.cancelled) {
						// Don't do anything here if the playlist load was cancelled
						status = PlaylistStatus.CANCELLED_LOADING;
						writeStatus(status);
						broadcastError(filename, null);
					}	// PlaylistStatus.CANCELLED_LOADING
					else {
						if(this.playlistFile != null && this.playlistFile.isCancelled()){
							// Don't do anything here if the playlist load was cancelled
							status = PlaylistStatus.CANCELLED_LOADING;
							writeStatus(status);
							broadcastError(filename, null);
						}	// status == PlaylistStatus.CANCELLED_LOADING
						else if(this.playlistExpander != null && this.playlistExpander.isCancelled()){
							status = PlaylistStatus.CANCELLED_LOADING;
							writeStatus(status);
							broadcastError(filename, null);
						}	// status == PlaylistStatus.CANCELLED_LOADING
						else {
							if (loadedPlaylist != null) {
								// Broadcast the message loading the playlist SUCCEEDED
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast, so receivers calling
								// getCurrentPlaylist() get the new playlist.
								currentPlaylist = loadedPlaylist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcastManager.sendBroadcast(broadcast);
							}	// PlaylistStatus.LOADING
							else {
								// Broadcast the message loading the playlist FAILED
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The status here is the one loadPlaylist() left: STALE, NOT_FOUND
								// or ERROR_LOADING.
								broadcast.putExtra(EXTRA_STATUS, status.name());
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcastManager.sendBroadcast(broadcast);
							}	// ! PlaylistStatus.LOADING
						}	// ! PlaylistStatus.CANCELLED_LOADING
					}	// ! PlaylistStatus.CANCELLED_LOADING
				}	// filename != null && !"".equals(filename)
				else {
					status = PlaylistStatus.ERROR_LOADING;
					writeStatus(status);
					broadcastError(filename, null);
				}	// filename == null || "".equals(filename)
			}	// ACTION_LOAD == action
			else if (ACTION_EXPAND.equals(action)) {
				status = PlaylistStatus.EXPANDING;
				writeStatus(status);
				// Note that this intent uses the already loaded current playlist, as opposed to a separate one
				Playlist playlistToExpand = currentPlaylist;
				if(playlistToExpand != null) {
					String playlistID = playlistToExpand.id;
					// A missing extra gives ID 0. Each of the four IDs has to name a string-array
					// resource, because getStringArray() throws Resources.NotFoundException for an
					// unknown ID.
					int filenamesResourceID = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
					int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
					int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
					int trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns saving off here. A null filename still reads
					// the extra, and savePlaylist() then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);
					Playlist expandedPlaylist;
					if(cancelled) {
						status = PlaylistStatus.CANCELLED_EXPANDING;
						writeStatus(status);
						broadcastError(null, playlistToExpand.id);
						expandedPlaylist = null;
					}	// status == PlaylistStatus.CANCELLED_EXPANDING
					else if(playlistToExpand != null) {
						/*
						 * getResources() cannot be called unless we are running within an application, 
						 * e.g. within an Activity, IntentService, or Service
						 */
						Resources r = getResources();
						if(r != null) {
							// Kept in the field so onStartCommand() and onDestroy() can cancel
							// this expansion.
							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title); 
							if(playlistExpander != null) {
								String[] filenames = r.getStringArray(filenamesResourceID);
								String[] titles = r.getStringArray(titlesResourceID);
								String[] descriptions = r.getStringArray(descriptionsResourceID);
								String[] trackTypes = r.getStringArray(trackTypesResourceID);
								playlistExpander.description = playlistToExpand.description;
								playlistExpander.author = playlistToExpand.author;
								playlistExpander.category = playlistToExpand.category;
								playlistExpander.imageUri = playlistToExpand.imageUri;
								expandedPlaylist = playlistExpander.setTracks(filenames, titles, descriptions, trackTypes).expand();
							}	// playlistExpander != null
							else {
								expandedPlaylist = null;
							}
						}	// r != null
						else {
							expandedPlaylist = null;
						}
					}	// playlistToExpand != null
					else {
						expandedPlaylist = null;
					}
					// A cancelled expander wins even when expand() returned a playlist.
					if(playlistExpander != null && playlistExpander.isCancelled()) {
						status = PlaylistStatus.CANCELLED_EXPANDING;
						writeStatus(status);
						broadcastError(null, playlistID);
					}	// status == PlaylistStatus.CANCELLED_EXPANDING
					else if(expandedPlaylist != null) {
						status = PlaylistStatus.EXPANDED;
						writeStatus(status);
						// AudioService receives the expanded playlist.
						// currentPlaylist is replaced with the expanded one below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						// Broadcast the message playlist EXPANDED
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist() see the expanded playlist.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}	// expandedPlaylist != null
						if(saveAfterExpanding) {
							// Saving overwrites the EXPANDED status with SAVING and then with
							// SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}	// saveAfterExpanding
					}	// expandedPlaylist != null
					// A cancel seen before expanding has already been reported above.
					else if(status != PlaylistStatus.CANCELLED_EXPANDING) {
						status = PlaylistStatus.ERROR_EXPANDING;
						writeStatus(status);
						broadcastError(null, playlistID);
					}	// expandedPlaylist == null
				}	// playlistToExpand != null
				else {
					status = PlaylistStatus.ERROR_EXPANDING;
					writeStatus(status);
					broadcastError(null, null);
				}	// playlistToExpand == null
			}	// ACTION_EXPAND == action
			else if (ACTION_SAVE.equals(action)) {
				status = PlaylistStatus.SAVING;
				writeStatus(status);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}	// ACTION_SAVE == action
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}	// ACTION_CANCEL == action
		}	// intent != null
	}	// onHandleIntent(Intent)

	/**
	 * Handle saving a playlist in the provided background thread with the provided
	 * parameters.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if(playlist == null || filename == null || "".equals(filename)) {
			status = PlaylistStatus.ERROR_SAVING;
			writeStatus(status);
			broadcastError(filename, null);
			return;
		}	// no playlist or no filename

		status = PlaylistStatus.SAVING;
		writeStatus(status);
		// Kept in the field so a cancel or onDestroy() can reach the file while it is being
		// written.
		playlistFile = new Playlist.PlaylistFile(playlist);
		if(playlistFile == null) {
			return;
		}	// could not instantiate playlistFile

		try {
			playlistFile.state = Playlist.PlaylistFile.LoadState.SAVING;
			DataOutputStream out = null;
			try {
				// With MODE_PRIVATE the file is written in the app's private files
				// directory and replaces any earlier file of that name.
				out = new DataOutputStream (new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
				playlistFile.writeTo(out);
				playlistFile.state = Playlist.PlaylistFile.LoadState.DONE;
			}
			catch(IOException e) {
				playlistFile.state = Playlist.PlaylistFile.LoadState.FAILED;
				// Rethrown so that the outer catch reports ERROR_SAVING.
				throw e;
			}
			finally {
				// Buffered data only reaches the file on flush. An IOException from flush() or
				// close() also goes to the outer catch.
				if(out != null) {
					try {
						out.flush();
					} catch (IOException e) {
						throw e;
					} finally {
						out.close();
					}
				}	// if(out != null)
			}

			status = PlaylistStatus.SAVED;
			writeStatus(status);

			// Broadcast the message saving the playlist SUCCEEDED
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
			return;
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// Reached only after an IOException; success returns above.
		status = PlaylistStatus.ERROR_SAVING;
		writeStatus(status);
		broadcastError(filename, null);
	}	// savePlaylist(Playlist, filename)

	/*
	 * Handle loading a playlist in the provided background thread with the provided
	 * parameters.
	 */
	private Playlist loadPlaylist(String filename,  long maxAge) {
		// Kept in the field so onStartCommand() can mark this load CANCELLED.
		playlistFile = new Playlist.PlaylistFile();
		if(playlistFile == null) {
			return null;
		}	// could not instantiate playlistFile
		Playlist result = null;
		try
		{
			// The time is taken before loading, so the time spent reading the file does not count
			// toward the playlist's age.
			long currentTime = System.currentTimeMillis();
			playlistFile.load(this, filename);
			if(playlistFile.isCancelled() || playlistFile.state == Playlist.PlaylistFile.LoadState.FAILED) {
				// The load has been cancelled or has failed, so nothing further is done with it.
				// A failure ends the LOADING status here; onHandleIntent() reports a cancel.
				if(playlistFile.state == Playlist.PlaylistFile.LoadState.FAILED) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return result;
			} // playlistFile.isCancelled()
			long age = currentTime - playlistFile.timestampMillis;
			// A negative age means the saved timestamp is later than now, and it is treated as
			// stale too. With the 1-day default (86,400,000 ms), a file saved 90,000,000 ms ago is
			// STALE, so null is returned and PLAYLIST_NOT_LOADED is sent. A maxAge of 0 or less
			// skips this check.
			if(maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
			}	// saved playlist is too old
			else {
				result = new Playlist(playlistFile, this);
				setStatus(PlaylistStatus.FRESH);

				// Hand the loaded playlist to the audio service
				AudioService.onPlaylistLoaded(result);
			}	// saved playlist is recent enough
		}	// try
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}	// catch
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}	// catch
		return result;
	}	// loadPlaylist

	/** READ the status of the PlaylistService */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null)
		{
			if(prefs.contains(STATUS_TAG))
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_TAG, PlaylistStatus.UNKNOWN.name())); 
		}
		return status; 
	}

	/** WRITE the status of the playlist to persistent shared user preferences */
	private void writeStatus(PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(STATUS_TAG,  status.name());
				// commit() writes synchronously. This runs on the worker thread, and readStatus()
				// called right afterwards sees the new value.
				editor.commit();
			}
		}
	}

	/** Set the status of the PlaylistService */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(status);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent, so every caller sets the status before calling this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}	// broadcastError
	
	@Override
	public void onDestroy() {
		// Note that a save in progress is not interrupted.
		if(status != PlaylistStatus.SAVING) {
			if(playlistFile != null) {
				if(playlistFile.state == Playlist.PlaylistFile.LoadState.LOADING || playlistFile.state == Playlist.PlaylistFile.LoadState.SAVING) {
					playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
			}
		}
		if(playlistExpander != null) {
			if(playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING || playlistExpander.state == Playlist.PlaylistExpander.ExpandState.EXPANDING) {
				playlistExpander.cancel();
			}
			
		}
		super.onDestroy();
	}	// onDestroy()
}
