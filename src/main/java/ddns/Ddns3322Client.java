/*
 * Sends a dyndns2 update for a host to 3322.org through the shared httpUpdate of DdnsClient.
 */
package ddns;

import java.io.IOException;
import java.net.URLEncoder;

/** 3322.org (dyndns2 protocol at /dyndns/update). */
public class Ddns3322Client extends DdnsClient {
	/**
	 * One eager shared instance.
	 */
	private static Ddns3322Client instance = new Ddns3322Client();

	public static Ddns3322Client getInstance() {
		return instance;
	}

	@Override
	public void update(String server, int port, String host, String user, String password) throws IOException {
		// The host is URL-encoded as UTF-8, and system=dyndns is added to the query.
		httpUpdate(server, port, "/dyndns/update?system=dyndns&hostname=" + URLEncoder.encode(host, "UTF-8"), user, password);
	}
}
