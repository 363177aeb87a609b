package loader;

import vpn.cluster.ClusterManager;
import app.cluster.sync.ClusterService;

/**
 * Loads the status of the peers connected to the other nodes of the server
 * cluster (nothing to load on a single server).
 */
public class StatusLoader {

	private static StatusLoader instance = new StatusLoader();

	public static StatusLoader getInstance() {
		return instance;
	}

	public void loadPeers() {
		if (ClusterManager.isActive()) {
			ClusterService.getInstance().requestPeerStatusSync();
		}
	}
}
