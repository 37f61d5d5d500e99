/*
 * Holds a track's artist, album and genre as public, mutable strings.
 */
package com.drasania.mp3;

public class TrackMetadata {
	public String artist;
	public String album;
	public String genre;
}
