/*
 * Saves one registered cache map on the service's worker thread, running in the foreground
 * meanwhile. It reports SAVED or ERROR, with the filename, by local broadcast.
 */
package com.drasania.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService, so it must go foreground
		startForeground(0x5A7E, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.drasania.mp3.extra.FILENAME");
		String result = "SAVED";
		// MODE_PRIVATE replaces any existing file, so the file holds exactly the map's current
		// entries. An IOException from opening, writing or closing gives ERROR.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
			// Writes whatever map is registered under the name at this moment.
			AudioCacheService.getMap(filename).save(out);
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent msg = new Intent("com.drasania.mp3.AudioCacheSaver.broadcast." + result);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra("com.drasania.mp3.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
	}
}
