/*
 * Run with the stream URL as the only parameter. doInBackground derives the server's status page
 * from it, fetches the page over HTTP and hands the text to parse, and MetadataTask passes the
 * resulting TrackInfo to the listener. Any I/O failure becomes TrackInfo.none() rather than an
 * exception. ResultCallback is a separate success and error interface that this class never calls.
 */
package com.drasania.mp3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTcast stream's status from the page 7.html at the root of the stream's server.
 */
public class OnlineMetadataTask extends MetadataTask<String> {
	public interface ResultCallback {
		void onSuccess(TrackInfo trackInfo);
		void onError(String errorMessage, int errorCode);
	}

	public OnlineMetadataTask(Listener listener) {
		super(listener);
	}

	@Override
	protected TrackInfo doInBackground(String... params) {
		try {
			URL stream = new URL(params[0]);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection)page.openConnection();
			// A SHOUTcast server sends the audio stream instead of the page unless the client
			// names itself a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				// The body is decoded as UTF-8 whatever charset the server declares. Line breaks
				// are dropped when the lines are joined, and parse does not need them.
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				StringBuilder body = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null)
					body.append(line);
				reader.close();
				// parse runs before the finally block disconnects, because the body has already
				// been read in full.
				return parse(body.toString());
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return TrackInfo.none();
		}
	}

	/**
	 * Parses the body of 7.html, "currentlisteners,status,peaklisteners,maxlisteners,
	 * uniquelisteners,bitrate,songtitle", usually wrapped in html tags. The song title may hold
	 * commas. A body with fewer fields or non-numeric counts gives TrackInfo.none().
	 */
	static TrackInfo parse(String body) {
		// Strips every tag, then splits into at most 7 parts, so commas after the sixth stay in
		// the title: "3,1,9,50,7,128,Artist - Song, Live" gives the title "Artist - Song, Live".
		String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7)
			return TrackInfo.none();
		TrackInfo info = new TrackInfo();
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			// The bitrate is stored as the page gives it, with no division by 1000 as in readTags.
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return TrackInfo.none();
		}
		// The title is kept untrimmed and may be empty.
		info.songTitle = fields[6];
		return info;
	}
}
