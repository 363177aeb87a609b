package ixsano;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;

/**
 * Tells whether an address belongs to this host (loop guard of the DNS relay).
 */
public class LocalAddressUtil {

	public static boolean isLocalAddress(InetAddress address) {
		if (address == null)
			return false;
		if (address.isAnyLocalAddress())
			return true;
		try {
			return NetworkInterface.getByInetAddress(address) != null;
		} catch (SocketException e) {
			return false;
		}
	}
}
