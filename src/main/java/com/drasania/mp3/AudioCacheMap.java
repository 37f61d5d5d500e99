/*
 * Keeps cache entries keyed by track address and writes them to, or reads them from, a binary
 * stream. Each setter creates the entry on demand through put, changes one field and reports the
 * new state to cacheListener; setPath also deletes a replaced file and tells mapListener. Readers
 * never create entries, so a missing address reads as a fresh empty item. save and load must agree
 * on the field order.
 */
package com.drasania.mp3;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache items by address: cached flag, state, file in the cache folder and listening progress.
 * The activity's sync task and the saver use it off the main thread, hence the concurrent map.
 */
public class AudioCacheMap {
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	// Told about a file that the map deletes itself
	public interface MapListener {
		void onFileDeleted(String fromUri, String toPath, boolean success);
	}

	public CacheStatusListener.CacheStatusCallback cacheListener;
	public MapListener mapListener;
	private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(MapListener mapListener) {
		this.mapListener = mapListener;
	}

	private CacheItem find(String uri) {
		// ConcurrentHashMap rejects null keys, so a null address is treated as absent instead of
		// throwing.
		return (uri == null) ? null : items.get(uri);
	}

	// The item of the given address, added if absent
	private CacheItem put(String uri) {
		CacheItem item = new CacheItem();
		// putIfAbsent makes creation atomic: two threads adding the same address both get the one
		// stored item.
		CacheItem old = items.putIfAbsent(uri, item);
		return (old != null) ? old : item;
	}

	// Every change is reported with the item's state, so that the service sees it as unsaved
	private void changed(String uri, CacheItem item) {
		if (cacheListener != null) {
			cacheListener.onStatusChanged(uri, item.state);
		}
	}

	public boolean hasItem(String uri) {
		return find(uri) != null;
	}

	public CacheItem getItem(String uri) {
		CacheItem item = find(uri);
		// The empty item is not stored, so changing it changes nothing in the map; use the setters
		// instead.
		return (item != null) ? item : CacheItem.empty();
	}

	public CacheItem.CacheState getState(String uri) {
		return getItem(uri).state;
	}

	public boolean isCached(String uri) {
		return getItem(uri).cached;
	}

	public void setStatus(String uri, CacheItem.CacheState state) {
		CacheItem item = put(uri);
		item.state = state;
		changed(uri, item);
	}

	public void setCached(String uri, boolean cached) {
		CacheItem item = put(uri);
		item.cached = cached;
		changed(uri, item);
	}

	public void setValue(String uri, int value) {
		CacheItem item = put(uri);
		item.value = value;
		changed(uri, item);
	}

	// Path of the item's file, or "" if it has none
	public String getPath(String uri) {
		String fileName = getItem(uri).fileName;
		return fileName.isEmpty() ? "" : new File(getDirectory(), fileName).getPath();
	}

	// Sets the item's file; a different file it had before is deleted
	public void setPath(String uri, String path) {
		CacheItem item = put(uri);
		// Only the name of path is kept, so the file must lie in the cache folder. Example:
		// fileName a.mp3 with path /x/b.mp3 stores b.mp3 and deletes a.mp3 from the cache folder
		// if it is a file; the same name keeps the file.
		File old = new File(getDirectory(), item.fileName);
		item.fileName = new File(path).getName();
		if (!old.getName().equals(item.fileName) && old.isFile()) {
			boolean deleted = old.delete();
			if (mapListener != null) {
				mapListener.onFileDeleted(uri, old.getPath(), deleted);
			}
		}
		changed(uri, item);
	}

	// A file in the cache folder named after the address
	public String createPath(String uri) {
		return new File(getDirectory(), uri.replaceAll("[^A-Za-z0-9.-]", "_")).getPath();
	}

	// The cache folder on external storage
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "com.drasania.mp3").getPath();
	}

	// Adds the other map's items that this one lacks
	public void merge(AudioCacheMap other) {
		// Entries already here win. Added entries are the other map's own item objects, not
		// copies, and no listener is called.
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			items.putIfAbsent(entry.getKey(), entry.getValue());
		}
	}

	public void save(DataOutputStream out) throws IOException {
		// A snapshot is taken first, so the count written matches the entries written even while
		// other threads change the map.
		Map<String, CacheItem> copy = new HashMap<>(items);
		out.writeInt(copy.size());
		for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeBoolean(item.cached);
			out.writeUTF(item.state.name());
			out.writeUTF(item.fileName);
			out.writeInt(item.value);
		}
	}

	public void load(DataInputStream in) throws IOException {
		// Fields are read in the order save writes them. An entry replaces any entry already held
		// for the same address, and an unknown state name makes valueOf throw
		// IllegalArgumentException.
		for (int count = in.readInt(); count > 0; count--) {
			CacheItem item = new CacheItem();
			String uri = in.readUTF();
			item.cached = in.readBoolean();
			item.state = CacheItem.CacheState.valueOf(in.readUTF());
			item.fileName = in.readUTF();
			item.value = in.readInt();
			items.put(uri, item);
		}
	}
}
