/*
 * Reads the stream_type default preference and falls back to STREAM when it is unset; a stored
 * name that matches no StreamType constant makes valueOf throw.
 */
package com.drasania.mp3;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
	private PodcastPreferences() {
	}

	static StreamType getStreamType(Context context) {
		String value = PreferenceManager.getDefaultSharedPreferences(context).getString("stream_type", StreamType.STREAM.name());
		return StreamType.valueOf(value);
	}
}
