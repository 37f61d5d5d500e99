/*
 * Reads track tags from an asset descriptor on a background thread, through the parent
 * MetadataTask's readTags.
 */
package com.drasania.mp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset. The task closes the descriptor it is given.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
	public AssetMetadataTask(Listener listener) {
		super(listener);
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor fd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// A descriptor the retriever cannot read gives TrackInfo.none() instead of failing the
			// task.
			return TrackInfo.none();
		} finally {
			// Runs on every path, so the retriever is released and the descriptor closed even
			// after a failure.
			try {
				retriever.release();
				fd.close();
			} catch (IOException e) {
			}
		}
	}
}
