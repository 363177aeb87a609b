package ixsano;

import java.net.InetAddress;

/**
 * MAC and address tests of the L2TP NAT.
 */
public class AddressConverter {

	/**
	 * whether the MAC is one a TAP core gives its own adapters (the 00:FF range, as TAP-Win32 does);
	 * MACs from {@link MacGenerator#generate()} are locally administered and never in it
	 */
	public static boolean isGeneratedMac(byte[] mac) {
		return mac != null && mac.length == 6 && mac[0] == 0 && mac[1] == (byte) 0xFF;
	}

	/** FF:FF:FF:FF:FF:FF */
	public static boolean isBroadcastMac(byte[] mac) {
		if (mac == null || mac.length != 6)
			return false;
		for (byte b : mac)
			if (b != (byte) 0xFF)
				return false;
		return true;
	}

	/** whether the first octets of both addresses are equal */
	public static boolean isInSameSubnet(InetAddress a, InetAddress b, int octets) {
		if (a == null || b == null)
			return false;
		byte[] x = a.getAddress();
		byte[] y = b.getAddress();
		if (x.length != y.length || octets > x.length)
			return false;
		for (int i = 0; i < octets; i++)
			if (x[i] != y[i])
				return false;
		return true;
	}
}
