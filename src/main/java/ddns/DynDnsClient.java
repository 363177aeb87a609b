/*
 * Sends a dyndns2 update for a host to dyndns.com through the shared httpUpdate of DdnsClient.
 */
package ddns;

import java.io.IOException;
import java.net.URLEncoder;

/** dyndns.com (dyndns2 protocol at /nic/update). */
public class DynDnsClient extends DdnsClient {
	/**
	 * One eager shared instance.
	 */
	private static DynDnsClient instance = new DynDnsClient();

	public static DynDnsClient getInstance() {
		return instance;
	}

	@Override
	public void update(String server, int port, String host, String user, String password) throws IOException {
		// The host is URL-encoded as UTF-8 before it goes into the query.
		httpUpdate(server, port, "/nic/update?hostname=" + URLEncoder.encode(host, "UTF-8"), user, password);
	}
}
