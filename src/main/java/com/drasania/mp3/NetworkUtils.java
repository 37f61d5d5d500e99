/*
 * Decides whether the device has a usable network by scanning java.net interfaces rather than
 * asking Android's connectivity service.
 */
package com.drasania.mp3;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtils {
	// No context is handed in, so the device's network interfaces are asked directly: connected
	// means one that is up and is not the loopback.
	public static boolean isConnected() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces gives null when the device has no interfaces, which counts as
			// not connected.
			while ((interfaces != null) && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback())
					return true;
			}
		} catch (SocketException e) {
			// A failure to list interfaces is logged, and the method then returns false.
			e.printStackTrace();
		}
		return false;
	}
}
