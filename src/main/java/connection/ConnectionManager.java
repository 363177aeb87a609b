package connection;

import com.elviro.vpn.common.ControlProtocol;

/** The client's keep-alive: reconnect() sends a sync request (107) to the server at most once per threshold seconds. */
public class ConnectionManager {
	/**
	 * The first call to reconnect() always sends because lastSent starts at 0.
	 */
	private static ConnectionManager instance = new ConnectionManager();
	private int threshold = 30;
	private long lastSent = 0L;

	public static ConnectionManager getInstance() {
		return instance;
	}

	public synchronized void setThreshold(int seconds) {
		threshold = seconds;
	}

	public synchronized void reconnect() {
		long now = System.currentTimeMillis();
		// Multiplying by 1000L keeps the product a long. A negative or zero threshold lets every
		// call send.
		if (now - lastSent < threshold * 1000L) {
			return;
		}
		lastSent = now;
		ControlProtocol.sendSyncRequest();
	}
}
