package com.elviro.vpn.common;

import app.log.LogConfig;

import com.elviro.vpn.common.type.PeerInfo;

import org.apache.log4j.Logger;

/** The node's local peer and its TAP device. Disabled (standalone tunnel) the local peer runs as soon as the device is up. */
public class NodeConfig {
	private static Logger log = LogConfig.getLogger(NodeConfig.class);
	private static NodeConfig instance = null;
	private static boolean enabled = true;

	public static synchronized NodeConfig getInstance() {
		if (instance == null) {
			instance = new NodeConfig();
		}
		return instance;
	}

	public static void setEnabled(boolean value) {
		enabled = value;
	}

	/** opens the TAP device named by the local peer and keeps the name the system gave it */
	public void initialize() {
		PeerInfo local = PeerInfo.getLocalInfo();
		try {
			local.setNicName(NetworkConfigurator.getInstance().openTunDevice(local.getNicName(), true));
			if (!enabled) {
				local.setRunning(true);
			}
		} catch (Exception e) {
			log.error(e, e);
		}
	}

	/** forgets every peer (before the settings are replaced) */
	public void reset() {
		PeerInfo.removeAllPeers();
	}

	/** per-peer tunnels are not shared: each gets its own socket */
	public Object getTunnelKey() {
		return null;
	}
}
