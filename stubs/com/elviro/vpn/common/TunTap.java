// Stands in for the native TAP core of VPN-X (com.elviro.vpn.common.TunTap, a JNI library that is not available).
// Only what LicenseManager calls is here; the VPN-core part gives it the device. The native core's own
// licence check (sendCore blob, writeTun -2) is NOT reproduced and this stand-in does not claim to pass it.
package com.elviro.vpn.common;

public class TunTap {

	private static TunTap instance = null;

	public static synchronized TunTap getInstance() {
		if (instance == null)
			instance = new TunTap();
		return instance;
	}

	/** hands the licence block to the native core; there is no native core here, so it is dropped */
	public void sendCore(byte[] data, int offset, int length) {
	}
}
