// Stands in for the Windows registry access (com.elviro.common.nativetool.windows.RegistryOperator, a native
// Windows helper that is not available): DWORD values of one key kept in memory for the life of the process.
package com.elviro.common.nativetool.windows;

import java.util.HashMap;
import java.util.Map;

public class RegistryOperator {

	private static final Map<String, Integer> values = new HashMap<String, Integer>();

	private final String key;

	/** opens the key (created when create is true) */
	public RegistryOperator(String key, boolean create) throws RegistryException {
		this.key = key;
	}

	/** the DWORD value, or the default when it is not set */
	public int load(String name, int defaultValue) {
		synchronized (values) {
			Integer v = values.get(key + "\\" + name);
			return v == null ? defaultValue : v.intValue();
		}
	}

	public void save(String name, int value) {
		synchronized (values) {
			values.put(key + "\\" + name, Integer.valueOf(value));
		}
	}
}
