/*
 * Every typed getter goes through getStringParam and returns its default when the key is missing
 * or the value does not parse; toProperties and toParamString convert whole texts.
 */
package com.elviro.common;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Reads and builds the "key=value,key=value," texts of the control messages.
 * The text is split on the separator (default ","), each part at its first '=';
 * keys match whole and case-sensitively, the first match wins.
 */
public final class StringUtil {

	public static final String SEPARATOR = ",";

	private StringUtil() {
	}

	public static String getParam(String text, String key) {
		return getStringParam(text, key, null, SEPARATOR);
	}

	public static String getStringParam(String text, String key, String def, String sep) {
		if (text == null || key == null)
			return def;
		// An empty separator would make indexOf return start each time, so start would never
		// advance.
		if (sep == null || sep.length() == 0)
			sep = SEPARATOR;
		int start = 0;
		// The <= lets a final empty part be examined: in "a=1,b=2," the parts are "a=1", "b=2" and
		// "", and start then moves past the end.
		while (start <= text.length()) {
			int end = text.indexOf(sep, start);
			if (end < 0)
				end = text.length();
			String part = text.substring(start, end);
			int eq = part.indexOf('=');
			// A part without '=' is skipped, and "k=" gives the empty string.
			if (eq >= 0 && part.substring(0, eq).equals(key))
				return part.substring(eq + 1);
			start = end + sep.length();
		}
		return def;
	}

	public static int getIntParam(String text, String key) {
		return getIntParam(text, key, 0, SEPARATOR);
	}

	public static int getIntParam(String text, String key, int def) {
		return getIntParam(text, key, def, SEPARATOR);
	}

	public static int getIntParam(String text, String key, int def, String sep) {
		String v = getStringParam(text, key, null, sep);
		if (v == null)
			return def;
		try {
			// Only the value is trimmed, so "port= 80" gives 80, but the key " port" never matches
			// "port".
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static long getLongParam(String text, String key) {
		return getLongParam(text, key, 0L, SEPARATOR);
	}

	public static long getLongParam(String text, String key, long def, String sep) {
		String v = getStringParam(text, key, null, sep);
		if (v == null)
			return def;
		try {
			return Long.parseLong(v.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static boolean getBooleanParam(String text, String key, boolean def) {
		return getBooleanParam(text, key, def, SEPARATOR);
	}

	public static boolean getBooleanParam(String text, String key, boolean def, String sep) {
		String v = getStringParam(text, key, null, sep);
		if (v == null)
			return def;
		v = v.trim();
		// Anything other than true or false in any case gives the default, so "yes" here is not
		// true.
		if (v.equalsIgnoreCase("true"))
			return true;
		if (v.equalsIgnoreCase("false"))
			return false;
		return def;
	}

	/** all key=value parts of the text (first occurrence of a key wins) */
	public static Properties toProperties(String text) {
		Properties props = new Properties();
		if (text == null)
			return props;
		// The default separator is always used here, whatever the getters were given; split also
		// drops trailing empty parts.
		for (String part : text.split(SEPARATOR)) {
			int eq = part.indexOf('=');
			if (eq >= 0 && !props.containsKey(part.substring(0, eq)))
				props.setProperty(part.substring(0, eq), part.substring(eq + 1));
		}
		return props;
	}

	/** "k=v,k=v," (ends with the separator) */
	public static String toParamString(Properties props) {
		StringBuilder sb = new StringBuilder();
		if (props == null)
			return "";
		// The TreeMap sorts keys by text, so the output order is stable: b=2 and a=1 give
		// "a=1,b=2,".
		Map<String, Object> sorted = new TreeMap<String, Object>();
		for (Map.Entry<Object, Object> e : props.entrySet()) {
			sorted.put(String.valueOf(e.getKey()), e.getValue());
		}
		for (Map.Entry<String, Object> e : sorted.entrySet()) {
			sb.append(e.getKey()).append('=').append(e.getValue()).append(SEPARATOR);
		}
		return sb.toString();
	}
}
