package ixsano;

import java.net.InetAddress;
import java.security.SecureRandom;

import org.apache.log4j.Logger;

import app.log.LogConfig;

/**
 * MAC and IPv4 helpers of the VPN: virtual MACs as text "xx:xx:xx:xx:xx:xx", new random
 * virtual MACs, address arithmetic and a reachability check in Java.
 */
public class MacGenerator {

	private static Logger logger = LogConfig.getLogger(MacGenerator.class);

	private static final SecureRandom random = new SecureRandom();

	/** "xx:xx:xx:xx:xx:xx"; null for null */
	public static String formatMac(byte[] mac) {
		if (mac == null)
			return null;
		StringBuilder sb = new StringBuilder(17);
		for (int i = 0; i < mac.length; i++) {
			if (i > 0)
				sb.append(':');
			sb.append(Character.forDigit((mac[i] >> 4) & 0xF, 16)).append(Character.forDigit(mac[i] & 0xF, 16));
		}
		return sb.toString();
	}

	/** the 6 bytes of "xx:xx:xx:xx:xx:xx" (also "-" separated or 12 hex digits); null if it is not a MAC */
	public static byte[] parseMac(String text) {
		if (text == null)
			return null;
		String hex = text.trim().replace(":", "").replace("-", "");
		if (hex.length() != 12)
			return null;
		byte[] mac = new byte[6];
		for (int i = 0; i < 6; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0)
				return null;
			mac[i] = (byte) ((hi << 4) | lo);
		}
		return mac;
	}

	/**
	 * a new random locally administered unicast MAC; never starting with 2E 04, the first bytes of a
	 * control datagram (a data datagram starts with the destination MAC)
	 */
	public static String generate() {
		byte[] mac = new byte[6];
		do {
			random.nextBytes(mac);
			mac[0] = (byte) ((mac[0] & 0xFC) | 0x02);
		} while (mac[0] == (byte) 0x2E && mac[1] == (byte) 0x04);
		return formatMac(mac);
	}

	/** the IPv4 address offset by the given count, e.g. ("10.0.0.250", 10) gives "10.0.1.4" */
	public static String parse(String ip, int offset) throws Exception {
		byte[] b = InetAddress.getByName(ip).getAddress();
		long value = ((b[0] & 0xFFL) << 24) | ((b[1] & 0xFFL) << 16) | ((b[2] & 0xFFL) << 8) | (b[3] & 0xFFL);
		return toIp((value + offset) & 0xFFFFFFFFL);
	}

	/** the network address of ip/mask as text */
	public static String getNetworkAddress(String ip, String mask) {
		try {
			byte[] a = InetAddress.getByName(ip).getAddress();
			byte[] m = InetAddress.getByName(mask).getAddress();
			long value = 0;
			for (int i = 0; i < 4; i++)
				value = (value << 8) | ((a[i] & m[i]) & 0xFF);
			return toIp(value);
		} catch (Exception e) {
			logger.warn("Bad address " + ip + "/" + mask + ": " + e);
			return ip;
		}
	}

	private static String toIp(long value) {
		return ((value >> 24) & 0xFF) + "." + ((value >> 16) & 0xFF) + "." + ((value >> 8) & 0xFF) + "." + (value & 0xFF);
	}

	/** whether the host answers within the time (InetAddress.isReachable: ICMP echo as root, else TCP echo); false for no host */
	public static boolean ping(String host, long timeout) {
		if (host == null || host.trim().equals(""))
			return false;
		try {
			return InetAddress.getByName(host.trim()).isReachable((int) timeout);
		} catch (Exception e) {
			if (logger.isDebugEnabled())
				logger.debug("ping " + host + ": " + e);
			return false;
		}
	}
}
