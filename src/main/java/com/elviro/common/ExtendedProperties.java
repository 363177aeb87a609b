package com.elviro.common;

import java.util.Properties;

/**
 * Properties of a settings file (see HistoryStore).
 */
public class ExtendedProperties extends Properties {

	private static final long serialVersionUID = 1L;

}
