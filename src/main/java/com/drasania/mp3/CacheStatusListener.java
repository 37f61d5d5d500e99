/*
 * Receives the key and the new state of each cache entry that a map changes.
 */
package com.drasania.mp3;

public interface CacheStatusListener {
	interface CacheStatusCallback {
		void onStatusChanged(String key, CacheItem.CacheState status);
	}
}
