/*
 * Keeps an in-memory map from name to entry and records the prior address and time whenever an
 * update brings a different address. Updates and reads synchronize on the cache. Once more than
 * 100 names are held, each update drops the entries not refreshed within the last hour.
 */
package jalrero;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import app.log.LogConfig;

public class JalreroCache {
	private static Logger logger = LogConfig.getLogger(JalreroCache.class);

	public synchronized JalreroEntry update(String user, String jalrero, String ip) {
		JalreroEntry entry = entries.get(jalrero);
		if (entry == null) {
			entry = new JalreroEntry(user, jalrero, ip);
			entries.put(jalrero, entry);
			if (logger.isDebugEnabled()) {
				logger.debug("jalrero doesn't exist in memory, add new jalrero into memory map:"
						+ jalrero + "/" + user);
			}
		} else {
			// Only a changed address moves the old one into previousIp and the old update time
			// into lastChecked; a repeated address just refreshes the time.
			if (!ip.equals(entry.getIp())) {
				entry.setPreviousIp(entry.getIp());
				entry.setLastChecked(entry.getUpdatedAt());
			}
			entry.setIp(ip);
			entry.setUpdatedAt(System.currentTimeMillis());
		}
		if (entries.size() > 100) {
			evictExpired();
		}
		return entry;
	}

	private void evictExpired() {
		Set<String> keys = entries.keySet();
		List<String> mustRemove = new ArrayList<String>();
		long now = System.currentTimeMillis();
		for (String key : keys) {
			JalreroEntry entry = entries.get(key);
			// 3600 * 1000 is one hour in milliseconds. Keys are collected first and removed after
			// the loop rather than while iterating the key set.
			if (entry.getUpdatedAt() < now - 3600 * 1000) {
				mustRemove.add(key);
			}
		}
		for (String key : mustRemove) {
			entries.remove(key);
		}
	}

	public synchronized JalreroEntry get(String jalrero) {
		JalreroEntry entry = entries.get(jalrero);
		return entry;
	}

	public int size() {
		return entries.size();
	}

	private Hashtable<String, JalreroEntry> entries = new Hashtable<String, JalreroEntry>();
}
