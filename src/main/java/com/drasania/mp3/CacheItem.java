/*
 * Holds one cache entry's mutable fields; a new item is uncached, in state NONE, with no file name
 * and zero progress.
 */
package com.drasania.mp3;

/**
 * One entry of an AudioCacheMap: whether the file is cached, its download and playback state,
 * the name of its file in the cache folder and its listening progress.
 */
public class CacheItem {
	public enum CacheState {NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED}

	public boolean cached;
	public CacheState state = CacheState.NONE;
	public String fileName = "";
	public int value;

	/**
	 * Returns a new item on each call, so callers never share it.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
