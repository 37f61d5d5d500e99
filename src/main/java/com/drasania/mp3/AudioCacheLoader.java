/*
 * Loads a saved cache map on the service's worker thread and reports the outcome by local
 * broadcast. The action ends in LOADED, FILE_NOT_FOUND or ERROR, and it carries the request's
 * filename and MERGE_AND_DELETE flag.
 */
package com.drasania.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a map registered under that name.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.drasania.mp3.extra.FILENAME");
		String result = "LOADED";
		// The map gets no file listener, and it is registered only after the whole file has been
		// read, so a failed load registers no partial map.
		AudioCacheMap map = new AudioCacheMap(null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
			map.load(in);
			AudioCacheService.registerMap(filename, map);
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent msg = new Intent("com.drasania.mp3.AudioCacheLoader.broadcast." + result);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra("com.drasania.mp3.extra.FILENAME", filename);
		// The flag is sent back so the receiver knows what to do with the loaded map; a request
		// without it sends false.
		msg.putExtra("com.drasania.mp3.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.drasania.mp3.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
	}
}
