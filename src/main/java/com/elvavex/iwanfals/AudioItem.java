/*
 * Holds the text fields of one playlist track and its Source, and carries them between components
 * as a Parcelable. Source maps the type strings of playlist data to three kinds, falling back to
 * ASSET, while the parcel stores the enum name and reads it back with valueOf. Two items are the
 * same track when both uri and title match. The shared empty item returned by empty() never
 * matches anything, including itself.
 */
package com.elvavex.iwanfals;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is an asset path relative to the playlist folder for ASSET items,
 * and a remote URL for STREAM and LIVE items.
 */
public class AudioItem implements Parcelable {

	/**
	 * Where a track comes from, named by the track type strings of the resource arrays and the
	 * playlist file.
	 */
	public enum Source {
		// a file under assets/
		ASSET("asset"),
		// a remote audio file, which can be downloaded into the cache
		STREAM("stream"),
		// a live stream, which has no end and cannot be downloaded
		LIVE("live");

		/**
		 * Matched case-insensitively by fromType; it is never written to the parcel.
		 */
		final String type;

		Source(String type) {
			this.type = type;
		}

		public boolean isLive() {
			return this == LIVE;
		}

		/**
		 * A missing or unknown type gives ASSET.
		 */
		static Source fromType(String type) {
			// Case is ignored, so "Stream" and "STREAM" both give STREAM; a null type matches
			// nothing, because equalsIgnoreCase returns false for null.
			for (Source source : values()) {
				if (source.type.equalsIgnoreCase(type)) {
					return source;
				}
			}
			return ASSET;
		}
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Fields are read in exactly the order writeToParcel writes them; changing one side
			// alone shifts every field that follows.
			AudioItem item = new AudioItem();
			item.uri = in.readString();
			item.title = in.readString();
			item.description = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			// The parcel holds the enum name, for example "LIVE", so valueOf can read it; a name
			// that is not a constant throws IllegalArgumentException.
			item.source = Source.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	// Compared by reference: equalsItem never matches it.
	private static final AudioItem EMPTY = new AudioItem();

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	/**
	 * ASSET until a constructor or the parcel sets it, so an item made with no arguments counts as
	 * an asset.
	 */
	public Source source = Source.ASSET;

	/**
	 * Leaves every string field null.
	 */
	AudioItem() {
	}

	AudioItem(String uri, String title, String description, String type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = Source.fromType(type);
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean hasUri() {
		// An empty uri counts as none.
		return uri != null && uri.length() > 0;
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	public boolean isDownloadable() {
		return source == Source.STREAM;
	}

	/**
	 * True for another item with the same uri and title. The empty item matches nothing.
	 */
	public boolean equalsItem(AudioItem other) {
		// EMPTY is checked on both sides, so EMPTY.equalsItem(EMPTY) is false, while two other
		// items that both have a null uri and a null title are equal, since equal treats two nulls
		// as the same.
		return other != null && other != EMPTY && this != EMPTY
				&& equal(uri, other.uri) && equal(title, other.title);
	}

	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		// A null first argument gives false instead of throwing.
		return a != null && a.equalsItem(b);
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// Written with name() so that createFromParcel can use valueOf.
		out.writeString(source.name());
	}
}
