package registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.elviro.vpn.common.type.PeerInfo;

/** Peers by user name; a released peer leaves it. */
public final class PeerRegistry {
	private static final Map<String, PeerInfo> peers = new ConcurrentHashMap<String, PeerInfo>();

	private PeerRegistry() {
	}

	public static void remove(PeerInfo peer) {
		peers.remove(peer.getUserName(), peer);
	}
}
