/*
 * Provides the base for DDNS providers. Subclasses build the provider's path and call httpUpdate,
 * which does an authenticated GET, checks the reply and records the public address that the
 * provider reports.
 */
package ddns;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;

/** A DDNS provider: update(server, port, host, user, password) registers this host's public address. */
public abstract class DdnsClient {
	/**
	 * Null until a successful update reports an address; httpUpdate or a subclass sets it.
	 */
	protected String publicIp = null;

	public abstract void update(String server, int port, String host, String user, String password) throws IOException;

	public String getPublicIp() {
		return publicIp;
	}

	/** dyndns2 protocol: GET with basic auth; "good ip" / "nochg ip" are success, anything else fails */
	protected void httpUpdate(String server, int port, String path, String user, String password) throws IOException {
		HttpClient client = new HttpClient();
		// Preemptive authentication sends the credentials with the first request instead of
		// waiting for a 401 challenge.
		client.getParams().setAuthenticationPreemptive(true);
		client.getState().setCredentials(new AuthScope(server, port), new UsernamePasswordCredentials(user, password));
		// Connect and read time out after 20 seconds each.
		client.getHttpConnectionManager().getParams().setConnectionTimeout(20000);
		client.getHttpConnectionManager().getParams().setSoTimeout(20000);
		GetMethod get = new GetMethod("http://" + server + ":" + port + path);
		try {
			int status = client.executeMethod(get);
			String reply = get.getResponseBodyAsString();
			reply = reply == null ? "" : reply.trim();
			if (status != 200 || !(reply.startsWith("good") || reply.startsWith("nochg"))) {
				throw new IOException("DDNS update refused (" + status + "): " + reply);
			}
			String[] parts = reply.split("\\s+");
			if (parts.length > 1) {
				publicIp = parts[1];
			}
		} finally {
			// Runs even when the update throws, so the connection is always released.
			get.releaseConnection();
		}
	}
}
