/*
 * Rebuilds a weighted EventSelector from a semicolon-separated proxy list. load clears and reopens
 * the pool, then turns each entry into a HostEntry with its weight or a SOCKS CProxy with weight
 * 1. It adds the entries that parsed and finally calls computeLimits.
 */
package ixsano;

import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

import socks.CProxy;
import socks.Socks4Proxy;
import socks.Socks5Proxy;
import socks.UserPasswordAuthentication;

import app.admin.util.HostEntry;
import app.admin.util.ProxyUtil;
import app.event.EventSelector;
import app.event.WeightedEvent;
import app.log.LogConfig;

/**
 * Fills a weighted selector with the cascade proxies of a service:
 * "host[:port[:weight]];..." (HTTP upstream proxies, HostEntry) or
 * "host(port:version[:user/password]);..." (SOCKS proxies, jsocks CProxy).
 */
public class ProxyListLoader {

	private static Logger log = LogConfig.getLogger(ProxyListLoader.class);

	private int defaultPort;

	public ProxyListLoader(int defaultPort) {
		this.defaultPort = defaultPort;
	}

	public void load(EventSelector pool, String list, boolean socks) {
		// Clearing and reopening happen before the null check, so a null list leaves the pool
		// empty and open without computeLimits being called.
		pool.clear();
		pool.setClosed(false);
		if (list == null)
			return;
		StringTokenizer tok = new StringTokenizer(list, ";");
		while (tok.hasMoreTokens()) {
			String entry = tok.nextToken().trim();
			if (entry.equals(""))
				continue;
			Object proxy;
			int weight = 1;
			if (socks) {
				proxy = parse(entry);
			} else {
				HostEntry he = new HostEntry(entry, defaultPort);
				// A port of 0 or less falls back to the default, and a weight of 0 or less keeps
				// the weight at 1.
				if (he.getPort() <= 0)
					he.setPort(defaultPort);
				if (he.getWeight() > 0)
					weight = he.getWeight();
				proxy = he;
			}
			if (proxy != null)
				pool.addEvent(new WeightedEvent(proxy, weight));
		}
		pool.computeLimits();
	}

	/** one SOCKS proxy from "host(port:version[:user/password])", null when it can't be parsed */
	public static CProxy parse(String spec) {
		Vector v = ProxyUtil.parseProxySpec(spec);
		// Fewer than three parts (host, port, version) give no usable proxy.
		if (v == null || v.size() < 3)
			return null;
		try {
			String host = (String) v.elementAt(0);
			int port = Integer.parseInt((String) v.elementAt(1));
			// For version 5, the user is applied only when a fifth part, the password, is also
			// present.
			String user = v.size() > 3 ? (String) v.elementAt(3) : null;
			if ("5".equals(v.elementAt(2))) {
				Socks5Proxy p = new Socks5Proxy(host, port);
				if (v.size() > 4)
					p.setAuthenticationMethod(UserPasswordAuthentication.METHOD_ID,
							new UserPasswordAuthentication(user, (String) v.elementAt(4)));
				return p;
			}
			// Any version other than "5" yields a SOCKS4 proxy, with the user as its user ID or ""
			// when none is given.
			return new Socks4Proxy(host, port, user == null ? "" : user);
		} catch (Exception e) {
			// A non-numeric port or a non-string part ends up here, and the null return makes load
			// skip the entry.
			log.error("bad socks proxy: " + spec, e);
			return null;
		}
	}
}
