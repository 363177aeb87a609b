package com.elviro.common;

import app.log.LogConfig;

import org.apache.log4j.Logger;

/**
 * Gives implementing classes a shared logger.
 */
public interface Logging {

	Logger logger = LogConfig.getLogger("com.elviro.proxy");

}
