/*
 * Compares the platform's external storage state with MEDIA_MOUNTED, so any other state, read-only
 * included, counts as unavailable.
 */
package com.drasania.mp3;

import android.os.Environment;

public final class StorageUtils {
	// External storage is mounted read-write
	public static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
