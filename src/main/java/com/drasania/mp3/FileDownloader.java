/*
 * Downloads one file per request on the service's worker thread, broadcasting DOWNLOADING,
 * PROGRESS and finally DOWNLOADED, CANCELLED or ERROR. Cancel requests skip the queue:
 * onStartCommand records their time at once, and the worker checks cancelTimes before it starts
 * and between chunks. Data goes to a .part file, which is renamed to TO_PATH only after a complete
 * transfer that was not cancelled.
 */
package com.drasania.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP. Every broadcast carries the request's extras. The
 * CANCEL action stops the download of its address requested before it, queued or running.
 */
public class FileDownloader extends IntentService {
	private static final String EXTRA = "com.drasania.mp3.extra.";
	private static final String CANCEL = "com.drasania.mp3.FileDownloader.action.CANCEL";

	// Time of the latest cancel request, by address
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a cancel is seen while a download runs on the worker
		if (CANCEL.equals(intent.getAction())) {
			// A cancel without TIMESTAMP uses the current time, so it stops every request for that
			// address made up to now.
			cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (CANCEL.equals(intent.getAction())) {
			// The cancel was already recorded in onStartCommand, so nothing is left to do on the
			// worker.
			return;
		}
		if (isCancelled(intent)) {
			send(message(intent, "CANCELLED"));
			return;
		}
		send(message(intent, "DOWNLOADING"));
		File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
		// Written beside the target and renamed when complete, so no partial file is left
		File part = new File(file.getPath() + ".part");
		HttpURLConnection connection = null;
		Intent result;
		try {
			connection = (HttpURLConnection)new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
			int status = connection.getResponseCode();
			// Keeps the media type without its parameters, lowercased: text/HTML; charset=utf-8
			// gives text/html. A missing type becomes the string null.
			String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.ROOT);
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Example: 404 gives 4 and an error, while 206 gives 2 and is accepted.
			if (status / 100 != 2) {
				result = message(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.download_error_status, status));
			} else if (unacceptable != null && unacceptable.contains(type)) {
				result = message(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.download_error_type, type));
			} else {
				// Set to -1 when the server sends no length, and passed on unchanged as
				// TOTAL_BYTES.
				long total = connection.getContentLength();
				long done = 0;
				long shown = 0;
				byte[] buffer = new byte[8192];
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
					for (int n; !isCancelled(intent) && (n = in.read(buffer)) > 0; ) {
						out.write(buffer, 0, n);
						done += n;
						// At most two progress broadcasts a second
						if (System.currentTimeMillis() - shown >= 500) {
							shown = System.currentTimeMillis();
							send(message(intent, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
						}
					}
				}
				// A cancel wins over completion; otherwise a failed rename gives ERROR without a
				// message.
				result = message(intent, isCancelled(intent) ? "CANCELLED" : part.renameTo(file) ? "DOWNLOADED" : "ERROR");
			}
		} catch (IOException e) {
			result = message(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getLocalizedMessage());
		}
		if (connection != null) {
			connection.disconnect();
		}
		// After a successful rename the part file no longer exists; after a failure or a cancel
		// this removes the partial data.
		part.delete();
		send(result);
	}

	// Has a cancel for this address come after the download was requested?
	private boolean isCancelled(Intent intent) {
		Long cancelTime = cancelTimes.get(intent.getStringExtra(EXTRA + "FROM_URI"));
		// Example: a request stamped 1000 is cancelled by a cancel at 1200, but one stamped 1500
		// is not. A request without TIMESTAMP counts as 0, so any cancel stops it.
		return cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
	}

	private Intent message(Intent request, String name) {
		Intent msg = new Intent("com.drasania.mp3.FileDownloader.broadcast." + name);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every request extra, so receivers can match the broadcast to its request.
		msg.putExtras(request);
		return msg;
	}

	private void send(Intent msg) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
	}
}
