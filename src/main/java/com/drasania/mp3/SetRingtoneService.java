/*
 * Each request runs on IntentService's worker thread, one at a time; the extras name the track,
 * its asset folder and a RingtoneManager type. The audio is opened from the app's assets or from
 * the audio cache, and a media store row is inserted with the flag for that type. The bytes are
 * then copied through the content resolver, and the new row's URI becomes the default. Every
 * IOException ends in an ERROR broadcast that carries the exception's message, and results go only
 * through LocalBroadcastManager, so only receivers inside the app see them.
 */
package com.drasania.mp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Adds a track to the media store in the public Ringtones, Notifications or Alarms folder, copies
 * its audio there and makes it the default sound of that type. Broadcasts RINGTONE_SET, or ERROR with
 * MESSAGE.
 */
public class SetRingtoneService extends IntentService {
	public static final String AUDIO_ITEM = "com.drasania.mp3.SetRingtoneService.AUDIO_ITEM";
	public static final String AUDIO_FOLDER = "com.drasania.mp3.SetRingtoneService.AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = "com.drasania.mp3.SetRingtoneService.RINGTONE_TYPE";
	public static final String RINGTONE_SET = "com.drasania.mp3.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "com.drasania.mp3.SetRingtoneService.ERROR";
	public static final String MESSAGE = "com.drasania.mp3.SetRingtoneService.MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// A missing or unknown type falls through to the ringtone branch below and is still passed
		// as it is to setActualDefaultRingtoneUri.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try {
			InputStream in;
			if (item.isAsset()) {
				// The same asset path as the activity's: the folder, if any, then the file.
				in = this.getAssets().open(((folder != null) && !"".equals(folder)) ? folder + "/" + item.uri : item.uri);
			} else {
				// A track that is not an asset must already be in the audio_cache.dat cache; a
				// missing map or entry becomes a FileNotFoundException and so an ERROR broadcast.
				AudioCacheMap map = AudioCacheService.getMap("audio_cache.dat");
				if ((map == null) || !map.isCached(item.uri))
					throw new FileNotFoundException("Not in the cache: " + item.uri);
				in = new FileInputStream(map.getPath(item.uri));
			}

			String directory;
			String flag;
			if (type == RingtoneManager.TYPE_NOTIFICATION) {
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				flag = MediaStore.Audio.Media.IS_NOTIFICATION;
			} else if (type == RingtoneManager.TYPE_ALARM) {
				directory = Environment.DIRECTORY_ALARMS;
				flag = MediaStore.Audio.Media.IS_ALARM;
			} else {
				directory = Environment.DIRECTORY_RINGTONES;
				flag = MediaStore.Audio.Media.IS_RINGTONE;
			}
			// The new file takes the track's own file name.
			String name = AudioItem.getFileName(item.uri);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// The MIME type is always audio/mpeg, whatever the source format.
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
			values.put(flag, true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// From Android 10 the media store refuses DATA and places the file itself, in the
				// public folder named by RELATIVE_PATH.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			} else {
				// Before Android 10 the row's DATA column names the target path directly, and
				// mkdirs makes sure the public folder exists.
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
			}
			Uri uri = this.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// insert gives null when the provider refuses the row; that becomes an IOException so
			// it is reported like other failures.
			if (uri == null)
				throw new IOException("Not added to the media store: " + name);
			OutputStream out = this.getContentResolver().openOutputStream(uri);
			try {
				byte[] buffer = new byte[8192];
				int count;
				// Copies in 8 KB blocks until read returns -1, and both streams are closed even if
				// a write fails.
				while ((count = in.read(buffer)) > 0)
					out.write(buffer, 0, count);
			} finally {
				out.close();
				in.close();
			}
			// Runs only after a full copy, so the default never points at a half-written file.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = new Intent(RINGTONE_SET);
		} catch (IOException e) {
			result = new Intent(ERROR);
			result.putExtra(MESSAGE, e.getMessage());
		}
		// CATEGORY_DEFAULT is added so that receivers filtering on it match.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
