package com.drasania.mp3;

public final class NetworkUtils {
	// No context is handed in, so the network is taken as present; a download without one ends
	// in the downloader's ERROR broadcast.
	public static boolean isConnected() {
		return true;
	}
}
