/*
 * Reads boolean settings from a Properties object, falling back to a default when a value is
 * missing or blank.
 */
package com.elviro.common;

import java.util.Properties;

/**
 * Typed reads of a Properties object.
 */
public class PropertyReader {

	private Properties properties = null;

	public PropertyReader(Properties properties) {
		// A null argument becomes an empty set, so every lookup returns its default.
		this.properties = (properties == null) ? new Properties() : properties;
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		String value = properties.getProperty(key);
		if (value == null || value.trim().length() == 0) {
			return defaultValue;
		}
		value = value.trim();
		// Any other text, such as "on", reads as false.
		return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equals("1");
	}
}
