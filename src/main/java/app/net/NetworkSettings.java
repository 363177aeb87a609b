/*
 * Holds process-wide network settings in static fields: a local address that starts as null and a
 * retry count that starts at 2, each read and replaced through static accessors without locking.
 */
package app.net;

import java.net.InetAddress;

public class NetworkSettings {

	private static InetAddress localAddress = null;
	
	private static int retryCount = 2;
	
	public final static int MODE_NONE = 0;
	public final static int MODE_PRIMARY = 1;
	public final static int MODE_SECONDARY = 2;
	
	public static int getRetryCount() {
		return retryCount;
	}
	public static void setRetryCount(int retryCount) {
		NetworkSettings.retryCount = retryCount;
	}

	public static InetAddress getLocalAddress() {
		return localAddress;
	}
	public static void setLocalAddress(InetAddress localAddress) {
		NetworkSettings.localAddress = localAddress;
	}
}
