/*
 * Exposes ProxyManager's configuration and service control to an admin client: reading and merging
 * properties, starting and stopping services by name, and reporting statuses.
 */
package server.proxy;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import app.proxy2.ProxyManager;

/**
 * What the admin GUI calls through ProxyAPI.invoke("proxy.ProxyAdminService", ...):
 * proxy.properties, start/stop and statuses of ProxyManager's services.
 * One instance per client (Stateful marker).
 */
public class ProxyAdminService implements ProxyCallbackTag {

	public Properties loadConfig() {
		// Returns a fresh copy, so the caller's edits don't reach ProxyManager's live properties.
		Properties p = new Properties();
		p.putAll(ProxyManager.getProperties());
		return p;
	}

	public Boolean saveConfig(Properties p) {
		// Merges rather than replaces: keys missing from p keep their current values.
		ProxyManager.getProperties().putAll(p);
		ProxyManager.saveConfig();
		return Boolean.TRUE;
	}

	public Integer start(Vector names) {
		for (Enumeration e = names.elements(); e.hasMoreElements();)
			ProxyManager.startService((String) e.nextElement());
		// Always reports 0; the individual service results are not checked.
		return Integer.valueOf(0);
	}

	public Integer stop(Vector names) {
		for (Enumeration e = names.elements(); e.hasMoreElements();)
			ProxyManager.stopService((String) e.nextElement());
		return Integer.valueOf(0);
	}

	public Hashtable getStatuses() {
		return ProxyManager.getServiceStatuses();
	}

}
