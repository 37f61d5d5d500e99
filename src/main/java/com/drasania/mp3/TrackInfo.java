/*
 * Holds plain public fields that callers fill in directly, and a null title reads back as an empty
 * string.
 */
package com.drasania.mp3;

/**
 * What a metadata lookup found about a track: the stream server's status line for a live stream,
 * or the file's own title and bit rate. none() stands for "nothing found".
 */
public class TrackInfo {
	/**
	 * A single shared instance with every count zero and no title, returned by each none() call.
	 */
	private static final TrackInfo NONE = new TrackInfo();

	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	String songTitle;

	public static TrackInfo none() {
		return NONE;
	}

	public String getSongTitle() {
		return (this.songTitle != null) ? this.songTitle : "";
	}
}
