/*
 * Describes one playable track and passes it between components as a Parcelable. The builder fills
 * uri, path and displayName from a single file name.
 */
package com.drasania.mp3;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset, a downloadable address, a live stream or a podcast feed.
 */
public class AudioItem implements Parcelable {

	public enum AudioItemType {
		ASSET, URL, LIVE_STREAM, PODCAST;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	public String uri;
	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	public AudioItemType source;
	public String displayName;
	public String path;


	public boolean isWebLink() {
		// Only http and https addresses count; asset names and local paths give false.
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}


	public boolean isDownloadable() {
		// Only URL items are downloadable; live streams and podcast items are not.
		return source == AudioItemType.URL;
	}


	public boolean isAsset() {
		return source == AudioItemType.ASSET;
	}


	/**
	 * The last path segment: "http://host/a/b.mp3" gives "b.mp3".
	 */
	public static String getFileName(String uri) {
		// With no slash, lastIndexOf gives -1 and the whole string is returned.
		return uri.substring(uri.lastIndexOf('/') + 1);
	}


	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls count as the same; one null and one item do not.
		return (a == null) ? (b == null) : a.equals(b);
	}


	public static AudioItem empty() {
		return new AudioItem();
	}


	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AudioItem))
			return false;
		AudioItem other = (AudioItem)o;
		// Compares uri, title, description and source only; album, artist, year, displayName and
		// path are ignored.
		return TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
			&& TextUtils.equals(description, other.description) && source == other.source;
	}


	@Override
	public int hashCode() {
		// Hashes the uri alone, which equal items always share, so equal items get equal hashes.
		return (uri != null) ? uri.hashCode() : 0;
	}


	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The read order in CREATOR must match this write order field for field.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		// A null source is written as null so CREATOR can restore it as null.
		out.writeString(source != null ? source.name() : null);
		out.writeString(displayName);
		out.writeString(path);
	}


	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem();
			item.uri = in.readString();
			item.title = in.readString();
			item.description = in.readString();
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			String source = in.readString();
			item.source = (source != null) ? AudioItemType.valueOf(source) : null;
			item.displayName = in.readString();
			item.path = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};


	/**
	 * fileName becomes the item's uri and type its source.
	 */
	public static class AudioItemBuilder {
		public String fileName;
		public String title;
		public String description;
		public AudioItemType type;

		public AudioItem build() {
			AudioItem item = new AudioItem();
			item.uri = fileName;
			item.title = title;
			item.description = description;
			item.source = type;
			// Example: fileName music/a.mp3 gives displayName a.mp3, while uri and path keep
			// music/a.mp3.
			item.displayName = (fileName != null) ? getFileName(fileName) : null;
			item.path = fileName;
			return item;
		}
	}
}
