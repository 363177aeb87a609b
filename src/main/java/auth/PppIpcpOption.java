/*
 * Reads and builds IPCP packets. needsAddress scans the parsed options of a received packet for an
 * address request. The two factories build replies through PppPayload's option-list constructor:
 * option 3 for the server, and option 3 plus both DNS options for the client. Each reply carries
 * identifier 0, and the caller chooses the code.
 */
package auth;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ppp.option.IntOption;
import ppp.option.PppOption;

/**
 * An IPCP packet (RFC 1332): IP-Address (3) and the DNS addresses (129, 131, RFC 1877).
 */
public class PppIpcpOption extends PppPayload {
	private static final byte IP_ADDRESS = 3;
	/**
	 * The casts are needed because 129 and 131 lie outside the byte range; they are stored as
	 * negative bytes and compared that way against op.getType().
	 */
	private static final byte PRIMARY_DNS = (byte) 129;
	private static final byte SECONDARY_DNS = (byte) 131;

	public PppIpcpOption(byte[] b, int off, int len) {
		super(b, off, len);
	}

	private PppIpcpOption(byte code, List options) {
		super(code, (byte) 0, options);
	}

	/** whether the peer asks for its address or a DNS address (0.0.0.0) */
	public boolean needsAddress() {
		for (Iterator it = getOptions().iterator(); it.hasNext();) {
			PppOption op = (PppOption) it.next();
			byte t = op.getType();
			if ((t == IP_ADDRESS || t == PRIMARY_DNS || t == SECONDARY_DNS) && op.getBytes() != null
					&& op.getBytes().length == 4 && (op.getBytes()[0] | op.getBytes()[1] | op.getBytes()[2] | op.getBytes()[3]) == 0) {
				return true;
			}
		}
		return false;
	}

	/** the client's address and DNS servers */
	public static PppIpcpOption createClientConfig(byte code, String ip, String dns1, String dns2) throws UnknownHostException {
		List options = new ArrayList();
		// getByName also resolves host names and throws UnknownHostException, which the method
		// passes on; getAddress gives the raw bytes, 4 for an IPv4 address.
		options.add(new IntOption(IP_ADDRESS, InetAddress.getByName(ip).getAddress()));
		options.add(new IntOption(PRIMARY_DNS, InetAddress.getByName(dns1).getAddress()));
		options.add(new IntOption(SECONDARY_DNS, InetAddress.getByName(dns2).getAddress()));
		return new PppIpcpOption(code, options);
	}

	/** the server's own address */
	public static PppIpcpOption createServerConfig(byte code, String serverIp) throws UnknownHostException {
		List options = new ArrayList();
		options.add(new IntOption(IP_ADDRESS, InetAddress.getByName(serverIp).getAddress()));
		return new PppIpcpOption(code, options);
	}
}
