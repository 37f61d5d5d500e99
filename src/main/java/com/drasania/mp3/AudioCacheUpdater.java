/*
 * Records one finished download in a cache map and saves that map, working in the foreground on
 * the worker thread. A registered map is updated in place, so its listeners see the change;
 * otherwise the saved file, or an empty map when there is none, is loaded first. The result is
 * broadcast as SAVED or ERROR with all the request's extras.
 */
package com.drasania.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY cached at PATH in the map of AUDIO_CACHE_FILENAME (the one in memory,
 * or else its file) and saves that map to its file.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService, so it must go foreground
		startForeground(0x5A7F, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.drasania.mp3.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.drasania.mp3.extra.KEY");
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getMap(filename);
			if (map == null) {
				// A map built here has no listeners, so its changes reach only the saved file.
				map = new AudioCacheMap(null);
				try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
					map.load(in);
				} catch (FileNotFoundException e) {
					// The map has no file yet
				}
			}
			// The path is set first, so a different file the entry had is deleted; then the flag
			// and the state follow, each reporting to cacheListener in that order.
			map.setPath(key, intent.getStringExtra("com.drasania.mp3.extra.PATH"));
			map.setCached(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
				map.save(out);
			}
		} catch (IOException e) {
			result = "ERROR";
		}
		// KEY, PATH and the autoplay extras go back as they came
		Intent msg = new Intent("com.drasania.mp3.AudioCacheUpdater.broadcast." + result);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
	}
}
