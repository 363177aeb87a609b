package com.elviro.vpn.common;

import com.elviro.vpn.common.type.PeerInfo;

/** After a DDNS update the server resolves its public host name again. */
public class ServerRefresher {
	private static ServerRefresher instance = new ServerRefresher();

	public static ServerRefresher getInstance() {
		return instance;
	}

	public void refresh() {
		PeerInfo local = PeerInfo.getLocalInfo();
		if (local.getHostName() != null) {
			local.setHostName(local.getHostName());
		}
	}
}
