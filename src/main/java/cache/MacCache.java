package cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.elviro.vpn.common.type.PeerInfo;

import ixsano.MacGenerator;

/** MAC to peer lookups of the data plane; a released peer's MAC leaves it. */
public class MacCache {
	private static MacCache instance = new MacCache();
	private final Map<String, PeerInfo> peers = new ConcurrentHashMap<String, PeerInfo>();

	public static MacCache getInstance() {
		return instance;
	}

	public void remove(byte[] mac) {
		if (mac != null) {
			peers.remove(MacGenerator.formatMac(mac));
		}
	}
}
