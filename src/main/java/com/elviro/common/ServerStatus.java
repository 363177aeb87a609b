package com.elviro.common;

/**
 * Hook a configuration asks whether its settings are in force
 * (ServerConfig.isReady()).
 */
public interface ServerStatus {

	/**
	 * Called by the configuration to learn whether its settings are in force.
	 */
	public boolean isRunning();

}
