/*
 * Collects, as text, the IPv4 addresses of this host's interfaces that are up, skipping excluded
 * ones and duplicates. A failure while walking the interfaces is logged, and the addresses found
 * so far are still returned.
 */
package ixsano;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

import app.log.LogConfig;

/**
 * Lists this host's addresses.
 */
public class AddressScanner {

	private static Logger logger = LogConfig.getLogger(AddressScanner.class);

	/** the IPv4 addresses of the interfaces that are up, less the excluded ones */
	public static List<String> getLocalAddresses(List<String> exclude) {
		List<String> result = new ArrayList<String>();
		try {
			for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!nic.isUp())
					continue;
				for (InetAddress address : Collections.list(nic.getInetAddresses())) {
					String ip = address.getHostAddress();
					// IPv6 addresses are skipped, and a null exclude list excludes nothing. The
					// contains check keeps an address seen on two interfaces only once.
					if (address instanceof Inet4Address && (exclude == null || !exclude.contains(ip)) && !result.contains(ip))
						result.add(ip);
				}
			}
		} catch (Exception e) {
			logger.error(e, e);
		}
		return result;
	}
}
