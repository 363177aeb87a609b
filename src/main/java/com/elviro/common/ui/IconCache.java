/*
 * Keeps icons in one static name-to-icon map shared by every caller; get returns null for a name
 * never put.
 */
package com.elviro.common.ui;

import java.util.Hashtable;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * Icons shared by name.
 */
public class IconCache {

	private static Map<String, ImageIcon> icons = new Hashtable<String, ImageIcon>();

	public static void put(String name, ImageIcon icon) {
		icons.put(name, icon);
	}

	public static ImageIcon get(String name) {
		return icons.get(name);
	}
}
