package sync;

import vpn.cluster.ClusterManager;
import app.cluster.sync.ClusterService;

/**
 * Tells the other nodes of the server cluster about this node's local peer
 * once the server runs; there is none when the server is not clustered.
 */
public class SyncManager {

	private static SyncManager instance = new SyncManager();

	public static SyncManager getInstance() {
		return ClusterManager.isActive() ? instance : null;
	}

	public void start() {
		ClusterService.getInstance().broadcastLocalPeer();
	}
}
