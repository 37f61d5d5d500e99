/*
 * Reads track tags from a local path or an http(s) address on a background thread, through the
 * parent's readTags.
 */
package com.drasania.mp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file given by its path or by its http(s) address.
 */
public class FileMetadataTask extends MetadataTask<String> {
	public FileMetadataTask(Listener listener) {
		super(listener);
	}

	@Override
	protected TrackInfo doInBackground(String... params) {
		String path = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// setDataSource(String) takes local paths only; an address needs the headers form.
			if (path.startsWith("http://") || path.startsWith("https://"))
				retriever.setDataSource(path, new HashMap<String, String>());
			else
				retriever.setDataSource(path);
			return readTags(retriever);
		} catch (RuntimeException e) {
			// A source that cannot be read gives TrackInfo.none() rather than failing the task.
			return TrackInfo.none();
		} finally {
			// The retriever is released whether or not reading succeeded.
			try {
				retriever.release();
			} catch (IOException e) {
			}
		}
	}
}
