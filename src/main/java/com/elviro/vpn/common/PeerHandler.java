package com.elviro.vpn.common;

import com.elviro.vpn.common.type.PeerInfo;

import ixsano.IxsaNo;

/** The local peer's link to the server: enabled when it is a TCP link (IxsaNo), which reconnects by itself. */
public class PeerHandler {
	private static PeerHandler instance = new PeerHandler();

	public static PeerHandler getInstance() {
		return instance;
	}

	public boolean isEnabled() {
		return PeerInfo.getLocalInfo().getHandler() instanceof IxsaNo;
	}
}
