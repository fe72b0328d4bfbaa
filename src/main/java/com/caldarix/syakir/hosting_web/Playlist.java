/*
 * Holds a playlist's tracks, play order and current index, and moves through them for
 * AudioService. Builder makes playlists from given items, PlaylistFile loads them from and saves
 * them to JSON in private storage, and PlaylistExpander makes them from resource arrays, fetching
 * remote .m3u and .pls files. Builder and PlaylistExpander choose their first track through
 * startFresh; a loaded playlist keeps its saved index. A missing or damaged order is only rebuilt
 * when playOrder needs one in SHUFFLE mode.
 */
package com.caldarix.syakir.hosting_web;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * A playlist: its tracks (items), the order they play in (order, a permutation of the item
 * indexes) and the current track.
 * 
 * The current index is an index into items, -1 when there is no current track. A new playlist
 * with tracks starts on the first track of its play order. next() and previous() move in index
 * order when SEQUENTIAL, and along order when SHUFFLE (shuffled first when order is not a
 * permutation, e.g. still null).
 * 
 * The id is the playlist's path, for example "Audio499980/playlist_936861_714959_499980", and
 * so is its folder, the assets folder of its ASSET tracks. Playlists with equal ids are the same
 * playlist (isSameAs()), even when their tracks differ.
 * 
 * Playlists are made with the nested Builder, loaded from a saved file with PlaylistFile, or
 * rebuilt from the app's track arrays with PlaylistExpander.
 */
public class Playlist {
	/**
	 * SHUFFLE only changes which order next() and previous() walk through.
	 */
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
	/**
	 * Only next() with COMPLETED looks at repeatMode; MANUAL always wraps.
	 */
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	public enum ExpansionMode { AUTOMATIC }
	/** Why next() is called: MANUAL for the user's next, COMPLETED when a track has played to its end. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/**
	 * Builder and PlaylistExpander set path, id and folder to the same string; a loaded file may
	 * hold different values.
	 */
	public String path;
	public String id;
	// The class name of the activity that owns the playlist
	public String source;
	public String folder;
	public String title;
	public String description;
	public String author;
	public String category;
	public String imageUri;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
	// When the track list was built, in milliseconds
	public long timestamp;
	/**
	 * Can be replaced as a whole, by the constructor or by expand; size() treats null as empty.
	 */
	public List<AudioItem> items = new ArrayList<>();
	// The shuffled play order (indexes into items); null or stale until SHUFFLE needs it
	public List<Integer> order = new ArrayList<>();
	// Never null; the activity writes its name
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	/**
	 * setCurrentIndex keeps it within items or at -1; next() and previous() set it straight from
	 * the order, whose entries are always item indexes.
	 */
	private int currentIndex = -1;

	// The random source of shuffle(), made once by ensureInitialized()
	private static Random random;

	private Playlist() {
	}

	/** Rebuilds the playlist a PlaylistFile has loaded; an unloaded file gives an empty playlist. */
	public Playlist(PlaylistFile file, Context context) {
		// Fields are copied into new lists, so changing this playlist's item list or order doesn't
		// change the loaded one; the AudioItem objects themselves are shared. playerState is not
		// copied and starts Stopped.
		if(file != null && file.playlist != null) {
			Playlist loaded = file.playlist;
			this.path = loaded.path;
			this.id = loaded.id;
			this.source = loaded.source;
			this.folder = loaded.folder;
			this.title = loaded.title;
			this.description = loaded.description;
			this.author = loaded.author;
			this.category = loaded.category;
			this.imageUri = loaded.imageUri;
			this.shuffleMode = loaded.shuffleMode;
			this.repeatMode = loaded.repeatMode;
			this.expansionMode = loaded.expansionMode;
			this.timestamp = loaded.timestamp;
			this.items = new ArrayList<>(loaded.items);
			this.order = loaded.order != null ? new ArrayList<>(loaded.order) : null;
			// Taken as loaded; fromJson has already passed it through setCurrentIndex.
			this.currentIndex = loaded.currentIndex;
		}
	}	// Playlist(PlaylistFile, Context)

	/** Makes the static state Playlist needs (its random source); only the first call does anything. */
	public static synchronized void ensureInitialized() {
		// synchronized, so two threads calling at once make only one Random.
		if(random == null) {
			random = new Random();
		}
	}

	/** Reports that the app's playlist goes through the playlist manager (load, expand, save). */
	public static boolean isExpandable(Context context) {
		// Comes from a boolean resource, so it is fixed by the app's resources, not set at run
		// time.
		return context.getResources().getBoolean(R.bool.Audio499980_playlist_expandable);
	}

	public int size() {
		return this.items != null ? this.items.size() : 0;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	/** The item at index, or null when index is not valid. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? this.items.get(index) : null;
	}

	/** The uri of the item at index, or null when index is not valid. */
	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** The index in items of the current track; -1 when there is none. */
	public int getCurrentIndex() {
		return this.currentIndex;
	}

	/** Makes the item at index current; an index that is not valid leaves no current track (-1). */
	public void setCurrentIndex(int index) {
		// Example: with 3 items, 2 is kept, while 3 or -5 become -1.
		this.currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		// -1 is never reported as current.
		return index != -1 && index == this.currentIndex;
	}

	/** The current item, or null when there is none. */
	public AudioItem getCurrentItem() {
		return getItem(this.currentIndex);
	}

	/** Reports that other is the same playlist: it has the same id. */
	public boolean isSameAs(Playlist other) {
		if(other == null) {
			return false;
		}
		// Two playlists with null ids are the same only when they are one object.
		return other == this || (this.id != null && this.id.equals(other.id));
	}

	/** Gives the playlist a new random play order of all its items. The current index is kept. */
	public void shuffle() {
		ensureInitialized();
		// Always shuffles a fresh identity list, so earlier shuffles don't affect the result.
		// currentIndex is an item index, so the same track stays current while its place in the
		// order moves.
		this.order = sequentialOrder(size());
		Collections.shuffle(this.order, random);
	}

	/**
	 * Moves to the next track in play order.
	 * 
	 * MANUAL wraps from the last track to the first. COMPLETED follows repeatMode: ONE_TRACK stays
	 * on the current track, ALL_TRACKS wraps, and OFF returns false after the last track, leaving
	 * the index unchanged. Without a current track the first track of the order becomes current.
	 * An empty playlist returns false.
	 */
	public boolean next(AdvanceReason reason) {
		int size = size();
		if(size == 0) {
			return false;
		}
		List<Integer> order = playOrder();
		// indexOf finds where the current item sits in the order; -1 when there is no current
		// track.
		int position = order.indexOf(this.currentIndex);
		if(position == -1) {
			this.currentIndex = order.get(0);
			return true;
		}
		// ONE_TRACK keeps the index and returns true, so the completed track plays again.
		if(reason == AdvanceReason.COMPLETED && this.repeatMode == RepeatMode.ONE_TRACK) {
			return true;
		}
		// Example: order [2,0,1] with current 0 (position 1) moves to 1. From 1 (position 2),
		// MANUAL wraps to 2, and COMPLETED with OFF returns false.
		if(position + 1 < size) {
			this.currentIndex = order.get(position + 1);
			return true;
		}
		if(reason == AdvanceReason.COMPLETED && this.repeatMode != RepeatMode.ALL_TRACKS) {
			// The playlist has ended
			return false;
		}
		this.currentIndex = order.get(0);
		return true;
	}	// next(AdvanceReason)

	/**
	 * Moves to the previous track in play order; the first wraps to the last, and so does no
	 * current track. An empty playlist returns false.
	 */
	public boolean previous() {
		int size = size();
		if(size == 0) {
			return false;
		}
		List<Integer> order = playOrder();
		int position = order.indexOf(this.currentIndex);
		// Example: with order [2,0,1], 2 (position 0) wraps to 1; no current track (position -1)
		// also goes to 1, the last in order.
		this.currentIndex = order.get(position > 0 ? position - 1 : size - 1);
		return true;
	}	// previous()

	/** The order next() and previous() follow: index order unless SHUFFLE, which shuffles a missing order first. */
	private List<Integer> playOrder() {
		if(this.shuffleMode != ShuffleMode.SHUFFLE) {
			// SEQUENTIAL builds a new identity list on each call and leaves order untouched.
			return sequentialOrder(size());
		}
		if(!hasValidOrder()) {
			shuffle();
		}
		return this.order;
	}

	/** Reports that order is a permutation of the item indexes. */
	private boolean hasValidOrder() {
		int size = size();
		boolean valid = this.order != null && this.order.size() == size;
		if(valid) {
			// seen catches repeated indexes. Example: for 3 items [0,2,1] is valid, but [0,0,1],
			// [0,3,1] and [0,1] are not.
			boolean[] seen = new boolean[size];
			for(Integer index : this.order) {
				// A null entry is checked before unboxing, so it fails the check instead of
				// throwing.
				if(index == null || index < 0 || index >= size || seen[index]) {
					valid = false;
					break;
				}
				seen[index] = true;
			}
		}
		return valid;
	}	// hasValidOrder()

	private static List<Integer> sequentialOrder(int size) {
		List<Integer> result = new ArrayList<>(size);
		for(int index = 0; index < size; index++) {
			result.add(index);
		}
		return result;
	}

	/** Makes the first track in play order current; SEQUENTIAL leaves order null. */
	private void startFresh() {
		// Clearing order first makes playOrder shuffle again in SHUFFLE mode, so the first track
		// is random there. An empty playlist ends with -1.
		this.order = null;
		this.currentIndex = size() > 0 ? playOrder().get(0) : -1;
	}

	/**
	 * Builds a playlist. id and folder follow from path.
	 */
	public static class Builder {
		public enum State { BUILDING, READY, CANCELLED }

		public String path;
		public State state = State.BUILDING;
		public List<AudioItem> items;
		public long timestamp;
		public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;

		public Builder(Context context) {
		}

		/** A null items list gives an empty playlist. */
		public Playlist build() {
			Playlist playlist = new Playlist();
			// The path becomes the id and the folder too; title, description and the other texts
			// stay null.
			playlist.path = this.path;
			playlist.id = this.path;
			playlist.folder = this.path;
			playlist.source = this.ownerClassName;
			playlist.timestamp = this.timestamp;
			playlist.expansionMode = this.expansionMode;
			playlist.shuffleMode = this.shuffleMode;
			playlist.repeatMode = this.repeatMode;
			if(this.items != null) {
				// Copied, so later changes to the builder's list don't reach the playlist.
				playlist.items = new ArrayList<>(this.items);
			}
			// Picks the first track: item 0, or a random one under SHUFFLE.
			playlist.startFresh();
			return playlist;
		}
	}	// Builder

	/**
	 * Loads a playlist from, or saves it to, a JSON file in the app's private files directory.
	 * 
	 * Use PlaylistFile() and load() to load, PlaylistFile(Playlist) and writeTo() to save. Setting
	 * state to CANCELLED from another thread stops a load.
	 */
	public static class PlaylistFile {
		public enum LoadState { LOADING, SAVING, DONE, FAILED, CANCELLED }

		/**
		 * volatile, so a CANCELLED set by another thread is seen by the read loop in load.
		 */
		public volatile LoadState state;
		// The loaded playlist's timestamp
		public long timestampMillis;
		// The playlist to save, or the one loaded
		private Playlist playlist;

		public PlaylistFile() {
			this.state = LoadState.LOADING;
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
			// Saving a null playlist records 0, and writeTo then throws.
			this.timestampMillis = playlist != null ? playlist.timestamp : 0;
			this.state = LoadState.SAVING;
		}

		public boolean isCancelled() {
			return this.state == LoadState.CANCELLED;
		}

		/**
		 * Reads and parses the file. A missing file throws FileNotFoundException, a file that
		 * can't be read or parsed an IOException (state FAILED). A cancel returns early with
		 * state CANCELLED.
		 */
		public void load(Context context, String filename) throws IOException {
			// Cancels are checked before opening, after each read chunk and after reading, so a
			// load stops within one chunk.
			if(isCancelled()) {
				return;
			}
			String text;
			try {
				InputStream in = context.openFileInput(filename);
				try {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int count;
					while((count = in.read(buffer)) != -1) {
						if(isCancelled()) {
							return;
						}
						bytes.write(buffer, 0, count);
					}
					// Decoded only after all bytes are read, so a multi-byte character split
					// across chunks still decodes correctly.
					text = bytes.toString("UTF-8");
				}
				finally {
					in.close();
				}
			}
			catch(IOException e) {
				// A cancel that ends in an IOException keeps state CANCELLED, but the exception is
				// still thrown.
				if(!isCancelled()) {
					this.state = LoadState.FAILED;
				}
				throw e;
			}
			if(isCancelled()) {
				return;
			}

			Playlist loaded;
			try {
				loaded = fromJson(new JSONObject(text));
			}
			catch(JSONException | IllegalArgumentException e) {
				this.state = LoadState.FAILED;
				throw new IOException("Unreadable playlist file " + filename, e);
			}
			this.playlist = loaded;
			this.timestampMillis = loaded.timestamp;
			// A cancel during parsing still stores the result but leaves state CANCELLED.
			if(!isCancelled()) {
				this.state = LoadState.DONE;
			}
		}	// load(Context, String)

		/** Writes the playlist as UTF-8 JSON text. */
		public void writeTo(DataOutputStream out) throws IOException {
			if(this.playlist == null) {
				throw new IOException("No playlist to write");
			}
			String text;
			try {
				text = toJson(this.playlist).toString();
			}
			catch(JSONException e) {
				throw new IOException("Playlist can't be written as JSON", e);
			}
			// out is neither flushed nor closed here.
			out.write(text.getBytes("UTF-8"));
		}	// writeTo(DataOutputStream)

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONObject json = new JSONObject();
			// put() leaves out null values
			json.put("path", playlist.path);
			json.put("id", playlist.id);
			json.put("source", playlist.source);
			json.put("folder", playlist.folder);
			json.put("title", playlist.title);
			json.put("description", playlist.description);
			json.put("author", playlist.author);
			json.put("category", playlist.category);
			json.put("imageUri", playlist.imageUri);
			json.put("shuffleMode", playlist.shuffleMode != null ? playlist.shuffleMode.name() : null);
			json.put("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : null);
			json.put("expansionMode", playlist.expansionMode != null ? playlist.expansionMode.name() : null);
			json.put("timestamp", playlist.timestamp);
			// Saved as is, -1 included.
			json.put("currentIndex", playlist.currentIndex);
			JSONArray items = new JSONArray();
			for(int index = 0; index < playlist.size(); index++) {
				AudioItem item = playlist.items.get(index);
				JSONObject itemJson = new JSONObject();
				itemJson.put("uri", item.uri);
				itemJson.put("title", item.title);
				itemJson.put("artist", item.artist);
				itemJson.put("album", item.album);
				itemJson.put("year", item.year);
				itemJson.put("description", item.description);
				itemJson.put("type", item.type != null ? item.type.name() : null);
				items.put(itemJson);
			}
			json.put("items", items);
			JSONArray order = new JSONArray();
			if(playlist.order != null) {
				for(Integer index : playlist.order) {
					// A null entry is written as -1, which fromJson's order check rejects,
					// dropping the whole order.
					order.put(index != null ? index : -1);
				}
			}
			json.put("order", order);
			return json;
		}	// toJson(Playlist)

		/** Throws JSONException, or IllegalArgumentException for an unknown enum name. */
		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist playlist = new Playlist();
			playlist.path = optString(json, "path");
			playlist.id = optString(json, "id");
			playlist.source = optString(json, "source");
			playlist.folder = optString(json, "folder");
			playlist.title = optString(json, "title");
			playlist.description = optString(json, "description");
			playlist.author = optString(json, "author");
			playlist.category = optString(json, "category");
			playlist.imageUri = optString(json, "imageUri");
			if(!json.isNull("shuffleMode")) {
				playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			}
			if(!json.isNull("repeatMode")) {
				playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			}
			if(!json.isNull("expansionMode")) {
				playlist.expansionMode = ExpansionMode.valueOf(json.getString("expansionMode"));
			}
			// timestamp and items are required: a missing one throws JSONException, which load
			// turns into an IOException.
			playlist.timestamp = json.getLong("timestamp");
			JSONArray items = json.getJSONArray("items");
			for(int index = 0; index < items.length(); index++) {
				JSONObject itemJson = items.getJSONObject(index);
				AudioItem.Builder builder = new AudioItem.Builder();
				builder.uri = optString(itemJson, "uri");
				builder.title = optString(itemJson, "title");
				builder.description = optString(itemJson, "description");
				if(!itemJson.isNull("type")) {
					builder.type = AudioItem.TrackType.valueOf(itemJson.getString("type"));
				}
				AudioItem item = builder.build();
				// artist, album and year are set on the built item, not through the builder.
				item.artist = optString(itemJson, "artist");
				item.album = optString(itemJson, "album");
				item.year = optString(itemJson, "year");
				playlist.items.add(item);
			}
			JSONArray order = json.optJSONArray("order");
			if(order != null) {
				for(int index = 0; index < order.length(); index++) {
					// A non-numeric entry throws JSONException and fails the whole load.
					playlist.order.add(order.getInt(index));
				}
			}
			// A damaged order is dropped; SHUFFLE makes a new one when it needs it
			if(!playlist.hasValidOrder()) {
				playlist.order = null;
			}
			// A missing index, or one outside the items, becomes -1.
			playlist.setCurrentIndex(json.optInt("currentIndex", -1));
			return playlist;
		}	// fromJson(JSONObject)

		private static String optString(JSONObject json, String name) throws JSONException {
			// A JSON null and a missing key both give null; getString turns a number into its
			// text.
			return json.isNull(name) ? null : json.getString(name);
		}
	}	// PlaylistFile

	/**
	 * Rebuilds a playlist from the four parallel track arrays of the app's resources.
	 * 
	 * Each entry becomes a track, except an entry of type PLAYLIST: that is a remote .m3u or .pls
	 * file, which expand() fetches and replaces by the tracks it lists. A playlist file that can't
	 * be read is left out, so the rest still loads offline.
	 */
	public static class PlaylistExpander {
		public enum ExpandState { PENDING, EXPANDING, DONE, CANCELLED }

		/**
		 * Used as both the connect and the read timeout in fetchPlaylist, in milliseconds.
		 */
		private static final int TIMEOUT_MILLIS = 10000;

		// Also the path and folder of the expanded playlist
		public final String id;
		public final String title;
		public String description;
		public String author;
		public String category;
		public String imageUri;
		public volatile ExpandState state = ExpandState.PENDING;

		private String[] files;
		private String[] titles;
		private String[] descriptions;
		private String[] types;

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/** Sets the four parallel arrays: file or uri, title, description and TrackType name of each entry. */
		public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			return this;
		}

		public void cancel() {
			this.state = ExpandState.CANCELLED;
		}

		public boolean isCancelled() {
			return this.state == ExpandState.CANCELLED;
		}

		/**
		 * Builds the new playlist; it starts on its first track. Returns null when cancelled, when
		 * the arrays are missing or differ in length, or when none of the entries gave a track.
		 * An entry with an unknown type is left out.
		 */
		public Playlist expand() {
			if(isCancelled()) {
				return null;
			}
			this.state = ExpandState.EXPANDING;
			// Example: 3 files with only 2 titles gives null, with state DONE.
			if(this.files == null || this.titles == null || this.descriptions == null || this.types == null
					|| this.files.length != this.titles.length || this.files.length != this.descriptions.length
					|| this.files.length != this.types.length) {
				this.state = ExpandState.DONE;
				return null;
			}

			List<AudioItem> items = new ArrayList<>();
			for(int index = 0; index < this.files.length; index++) {
				// Cancels are checked for each entry; a fetch already running is not interrupted,
				// but its result is dropped at the next check.
				if(isCancelled()) {
					return null;
				}
				AudioItem.TrackType type;
				try {
					// An unknown or null type name skips only that entry.
					type = AudioItem.TrackType.valueOf(this.types[index]);
				}
				catch(IllegalArgumentException | NullPointerException e) {
					continue;
				}
				if(type == AudioItem.TrackType.PLAYLIST) {
					try {
						items.addAll(fetchPlaylist(this.files[index], this.titles[index], this.descriptions[index]));
					}
					catch(IOException | RuntimeException e) {
						// Left out; the other entries still make the playlist
						e.printStackTrace();
					}
				}
				else {
					AudioItem.Builder builder = new AudioItem.Builder();
					builder.uri = this.files[index];
					builder.title = this.titles[index];
					builder.description = this.descriptions[index];
					builder.type = type;
					items.add(builder.build());
				}
			}	// for each entry
			if(isCancelled()) {
				return null;
			}
			this.state = ExpandState.DONE;
			// Example: if every entry is a playlist file that failed, the result is null, but
			// arrays of length 0 give an empty playlist.
			if(items.isEmpty() && this.files.length > 0) {
				return null;
			}

			Playlist playlist = new Playlist();
			playlist.id = this.id;
			playlist.path = this.id;
			playlist.folder = this.id;
			playlist.title = this.title;
			playlist.description = this.description;
			playlist.author = this.author;
			playlist.category = this.category;
			playlist.imageUri = this.imageUri;
			// The timestamp is the time of this expansion.
			playlist.timestamp = System.currentTimeMillis();
			playlist.items = items;
			// The expander can't see the shuffle mode (SEQUENTIAL here): order is left null for next()
			playlist.startFresh();
			return playlist;
		}	// expand()

		/**
		 * Fetches a remote .m3u or .pls file and returns its entries as URL tracks. Titles come
		 * from #EXTINF or TitleN lines, else the entry's own title.
		 */
		private static List<AudioItem> fetchPlaylist(String uri, String entryTitle, String entryDescription) throws IOException {
			// A malformed uri throws MalformedURLException, an IOException that expand() catches.
			URL url = new URL(uri.trim());
			String protocol = url.getProtocol();
			if(!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
				throw new IOException("Not an http playlist: " + uri);
			}
			List<String> lines = new ArrayList<>();
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			try {
				connection.setConnectTimeout(TIMEOUT_MILLIS);
				connection.setReadTimeout(TIMEOUT_MILLIS);
				int code = connection.getResponseCode();
				// Only 200 is accepted.
				if(code != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + code + " for " + uri);
				}
				// Read as UTF-8 whatever charset the server declares.
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				try {
					String line;
					while((line = reader.readLine()) != null) {
						// A byte order mark is dropped
						lines.add(line.replace("\uFEFF", "").trim());
					}
				}
				finally {
					reader.close();
				}
			}
			finally {
				connection.disconnect();
			}

			// PLS is chosen by a .pls path or a first non-blank line of [playlist]; anything else
			// is parsed as M3U.
			boolean pls = url.getPath().toLowerCase().endsWith(".pls");
			for(String line : lines) {
				if(line.length() > 0) {
					pls = pls || line.equalsIgnoreCase("[playlist]");
					break;
				}
			}
			List<AudioItem> items = new ArrayList<>();
			if(pls) {
				// FileN=uri and TitleN=title, in N order
				Map<Integer, String> files = new TreeMap<>();
				Map<Integer, String> titles = new TreeMap<>();
				for(String line : lines) {
					int equals = line.indexOf('=');
					if(equals <= 0) {
						continue;
					}
					// Keys are lowercased, so File1 and file1 match. Example: File2=a.mp3 stores
					// a.mp3 under 2, while a bare Title key fails to parse and is skipped.
					String key = line.substring(0, equals).trim().toLowerCase();
					String value = line.substring(equals + 1).trim();
					try {
						if(key.startsWith("file")) {
							files.put(Integer.parseInt(key.substring(4)), value);
						}
						else if(key.startsWith("title")) {
							titles.put(Integer.parseInt(key.substring(5)), value);
						}
					}
					catch(NumberFormatException e) {
						// Not an entry line, e.g. NumberOfEntries
					}
				}
				// TreeMap keeps entries in N order, so File10 follows File2; a TitleN with no
				// FileN is ignored.
				for(Map.Entry<Integer, String> file : files.entrySet()) {
					addItem(items, url, file.getValue(), titles.get(file.getKey()), entryTitle, entryDescription);
				}
			}	// pls
			else {
				String title = null;
				for(String line : lines) {
					if(line.length() == 0) {
						continue;
					}
					// An #EXTINF title applies only to the next uri line and is then cleared;
					// without a comma it gives no title. Other # lines are skipped.
					if(line.startsWith("#")) {
						if(line.toUpperCase().startsWith("#EXTINF:")) {
							int comma = line.indexOf(',');
							title = comma != -1 ? line.substring(comma + 1).trim() : null;
						}
						continue;
					}
					addItem(items, url, line, title, entryTitle, entryDescription);
					title = null;
				}
			}	// m3u
			return items;
		}	// fetchPlaylist(String, String, String)

		/** Adds a URL track; a relative uri is resolved against the playlist's url. */
		private static void addItem(List<AudioItem> items, URL base, String uri, String title, String entryTitle, String entryDescription) {
			if(uri == null || uri.length() == 0) {
				return;
			}
			AudioItem.Builder builder = new AudioItem.Builder();
			try {
				// Example: a line a.mp3 in a list at some folder resolves to a.mp3 in that same
				// folder, and an absolute uri stays as it is; a uri that can't be made a URL is
				// skipped.
				builder.uri = new URL(base, uri).toString();
			}
			catch(MalformedURLException e) {
				return;
			}
			// An empty or missing title falls back to the entry's own title.
			builder.title = title != null && title.length() > 0 ? title : entryTitle;
			builder.description = entryDescription;
			builder.type = AudioItem.TrackType.URL;
			items.add(builder.build());
		}
	}	// PlaylistExpander
}
