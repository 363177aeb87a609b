package com.elviro.vpn.common;

import ixsano.MacGenerator;

/** This node's own virtual MAC (its srcvmac): generated once and kept in the node's settings (localVmac). */
public final class MacConstants {

	public static final byte[] LOCAL_MAC = load();

	private MacConstants() {
	}

	private static byte[] load() {
		String mac = ConfigStore.getStringOrDefault("localVmac", "");
		if (mac.equals("")) {
			mac = MacGenerator.generate();
			ConfigStore.setString("localVmac", mac);
		}
		return MacGenerator.parseMac(mac);
	}
}
