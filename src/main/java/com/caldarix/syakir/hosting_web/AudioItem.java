/*
 * Parcelable value describing one playlist track: its location, display text and TrackType.
 * Builder sets the fields a playlist's arrays provide and leaves artist, album and year null. The
 * parcel form writes all seven fields in one fixed order, which the private Parcel constructor
 * reads back. equals compares every field, while isSame compares only normalized uris to tell
 * whether two items are the same track.
 */
package com.caldarix.syakir.hosting_web;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist.
 * 
 * An ASSET track's uri is a file name in the playlist's assets folder (Playlist.folder); the
 * other types hold a remote uri.
 */
public class AudioItem implements Parcelable {
	public enum TrackType {
		// A file in the playlist's assets folder
		ASSET,
		// A remote audio file
		URL,
		// A SHOUTCAST-style live stream
		LIVE_STREAM,
		// A remote .m3u or .pls file that playlist expansion replaces by its tracks
		PLAYLIST;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}	// TrackType

	public String uri;
	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;
	public TrackType type;

	/** Builds an item from the playlist's track arrays. */
	public static class Builder {
		public String uri;
		public String title;
		public String description;
		/**
		 * Defaults to URL, so a builder given no type makes a remote-file track.
		 */
		public TrackType type = TrackType.URL;

		public AudioItem build() {
			AudioItem item = new AudioItem();
			item.uri = this.uri;
			item.title = this.title;
			item.description = this.description;
			item.type = this.type;
			return item;
		}
	}	// Builder

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	private AudioItem() {
		// URL is the default type here as well, matching Builder.
		this.type = TrackType.URL;
	}

	private AudioItem(Parcel in) {
		this.uri = in.readString();
		this.title = in.readString();
		this.artist = in.readString();
		this.album = in.readString();
		this.year = in.readString();
		this.description = in.readString();
		String typeName = in.readString();
		// The type travels as its enum name; a null type is written as a null string and read back
		// as null.
		this.type = typeName != null ? TrackType.valueOf(typeName) : null;
	}

	/** An item without uri or title, of type URL. */
	public static AudioItem emptyItem() {
		return new AudioItem();
	}

	/** Trims the uri and strips one trailing slash; null stays null. */
	public static String normalizeUri(String uri) {
		if(uri == null) {
			return null;
		}
		String result = uri.trim();
		if(result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	/** Reports that both items are the same track: their normalized uris are equal. */
	public static boolean isSame(AudioItem a, AudioItem b) {
		if(a == null || b == null || a.uri == null || b.uri == null) {
			return false;
		}
		// Surrounding spaces or one trailing slash do not make two items differ here, though
		// equals still treats them as different.
		return normalizeUri(a.uri).equals(normalizeUri(b.uri));
	}

	/** An http or https uri, which can be shared as it is. */
	public boolean hasShareableUri() {
		if(this.uri == null) {
			return false;
		}
		String lower = this.uri.trim().toLowerCase();
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/** A remote audio file, which the audio cache can download; streams and playlists are not. */
	public boolean isCacheable() {
		// Needs both the URL type and an http or https uri; a URL item with a content or file uri
		// is not cacheable.
		return this.type == TrackType.URL && hasShareableUri();
	}

	public boolean isAsset() {
		return this.type == TrackType.ASSET;
	}

	@Override
	public boolean equals(Object o) {
		if(this == o) {
			return true;
		}
		if(!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem)o;
		// The type is compared with ==, which is enough for enum constants.
		return EqualsUtils.equal(this.uri, other.uri) && EqualsUtils.equal(this.title, other.title)
				&& EqualsUtils.equal(this.artist, other.artist) && EqualsUtils.equal(this.album, other.album)
				&& EqualsUtils.equal(this.year, other.year) && EqualsUtils.equal(this.description, other.description)
				&& this.type == other.type;
	}

	@Override
	public int hashCode() {
		// Hashes the same seven fields equals compares, so equal items get equal hashes;
		// Arrays.hashCode accepts null elements.
		return Arrays.hashCode(new Object[] { this.uri, this.title, this.artist, this.album, this.year, this.description, this.type });
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// This write order must match the read order in the Parcel constructor exactly; adding a
		// field means changing both.
		out.writeString(this.uri);
		out.writeString(this.title);
		out.writeString(this.artist);
		out.writeString(this.album);
		out.writeString(this.year);
		out.writeString(this.description);
		out.writeString(this.type != null ? this.type.name() : null);
	}
}
