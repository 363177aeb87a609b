package com.elviro.vpn.common;

/**
 * Whether the node is in a faulty state; LicenseManager.getInstance() logs a fatal message then.
 * Nothing in this source marks the node faulty.
 */
public class SystemStatus {

	private static SystemStatus instance = new SystemStatus();

	private boolean faulty = false;

	public static SystemStatus getInstance() {
		return instance;
	}

	public boolean isFaulty() {
		return faulty;
	}
}
