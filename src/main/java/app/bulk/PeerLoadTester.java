package app.bulk;

import com.elviro.vpn.common.type.PeerInfo;

/**
 * Fills the peer table with a few visible test peers, for the cluster test main
 * (ClusterService.main) to broadcast and answer peer-status syncs with.
 */
public class PeerLoadTester {

	public static void generateTestPeers() {
		for (int i = 1; i <= 5; i++) {
			PeerInfo peer = PeerInfo.getOrCreate(new byte[] { 2, 0, 0, 0, 0x7e, (byte) i });
			peer.setUserName("testpeer" + i);
			peer.setPeerAddress("10.8.0." + (10 + i));
			peer.setHostName("127.0.0.1");
			peer.setRemotePort(5000 + i);
			peer.setRemark("test peer " + i);
			peer.setRunning(true);
		}
	}
}
