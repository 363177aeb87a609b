package vpn;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import session.IpSessionRef;

/**
 * The virtual addresses of the relayed L2TP clients and the virtual MAC each is bound to.
 */
public class VpnSession {
	private static VpnSession instance = new VpnSession();

	private final Map<InetAddress, IpSessionRef> sessions = new ConcurrentHashMap<InetAddress, IpSessionRef>();

	public static VpnSession getInstance() {
		return instance;
	}

	private VpnSession() {
	}

	/** starts with an empty table */
	public void start() {
		sessions.clear();
	}

	public boolean contains(InetAddress address) {
		return address != null && sessions.containsKey(address);
	}

	public void register(InetAddress address, IpSessionRef ref) {
		sessions.put(address, ref);
	}

	public void releaseAddress(InetAddress address) {
		if (address != null) {
			sessions.remove(address);
		}
	}
}
