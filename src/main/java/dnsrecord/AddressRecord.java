package dnsrecord;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * An A record of a zone: a time to live and an IPv4 address.
 */
public class AddressRecord {

	private final int ttl;
	private final String ip;

	public AddressRecord(int ttl, String ip) {
		this.ttl = ttl;
		this.ip = ip;
	}

	public int getTtl() {
		return ttl;
	}

	/** @return the four address bytes (RDATA), or null when ip is no IPv4 address */
	public byte[] toRdata() {
		if (ip == null)
			return null;
		try {
			byte[] a = InetAddress.getByName(ip).getAddress();
			return a.length == 4 ? a : null;
		} catch (UnknownHostException e) {
			return null;
		}
	}
}
