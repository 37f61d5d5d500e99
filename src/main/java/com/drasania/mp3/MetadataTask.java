/*
 * Subclasses supply doInBackground to produce a TrackInfo; AsyncTask then runs onPostExecute on
 * the main thread, which hands the result to the listener given at construction. readTags is a
 * shared helper that turns a retriever's embedded tags into a TrackInfo.
 */
package com.drasania.mp3;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks up a track's information in the background and hands it to the listener on the main
 * thread. A cancelled task delivers nothing.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, TrackInfo> {
	public interface Listener {
		void onResult(TrackInfo trackInfo);
	}

	private final Listener listener;

	MetadataTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		// The listener receives TrackInfo.none() as it is, so it must tell an empty result from a
		// real one itself.
		this.listener.onResult(trackInfo);
	}

	/**
	 * Reads the file's own tags from a retriever whose data source is set: the title as the song
	 * title and the bit rate in kbps. A file without a title tag gives TrackInfo.none().
	 */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		if (title == null)
			return TrackInfo.none();
		TrackInfo info = new TrackInfo();
		info.songTitle = title;
		String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		if (bitrate != null)
			info.bitrate = Integer.parseInt(bitrate) / 1000;
		return info;
	}
}
