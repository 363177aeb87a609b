package com.elviro.common;

/**
 * Network settings of the proxy admin engine.
 */
public class NetConfig {

	/** UDP port of the admin clients' keep-alive touches (beside the RMI registry's TCP 5858) */
	public static int getUdpPort() {
		return 5858;
	}

}
