package com.elviro.vpn.server;

import static app.proxy2.ProxyTestSupport.exchange;
import static app.proxy2.ProxyTestSupport.port;
import static app.proxy2.ProxyTestSupport.start;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import com.elviro.common.encrypt.DesEncrypter;
import com.elviro.vpn.common.type.User;
import com.sun.net.httpserver.HttpServer;

import app.hibernate.HibernateHelper;

/** HTTP proxy with needAuth=1 checks the Basic credentials against the VPN user database (ENC: password). */
public class PasswordAuthenticatorTest {

	/**
	 * Builds an HTTP/1.0 absolute-URI request through the proxy. The Basic credentials are base64
	 * of "user:password".
	 */
	private static String get(int proxy, int origin, String credentials) throws Exception {
		return exchange("127.0.0.1", proxy, "GET http://127.0.0.1:" + origin + "/vpnuser HTTP/1.0\r\nProxy-Authorization: Basic "
				+ Base64.getEncoder().encodeToString(credentials.getBytes()) + "\r\n\r\n");
	}

	@Test
	void httpProxyAcceptsAStoredVpnUserAndRefusesAWrongPassword() throws Exception {
		HibernateHelper.executeWithParams(null, "delete", "delete from User where username='proxyuser'", null);
		User u = new User();
		u.setUid(902);
		u.setUsername("proxyuser");
		// The password is stored in its ENC: form. The proxy must decrypt it to compare with the
		// plain one sent.
		u.setPassword("ENC:" + DesEncrypter.getInstance().encrypt("s3cret"));
		u.setIp("10.0.0.91");
		HibernateHelper.save(u);

		// Port 0 takes any free port. The real one is read back below.
		HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		origin.createContext("/", ex -> {
			byte[] b = ("hello " + ex.getRequestURI()).getBytes();
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		origin.start();
		try {
			// listenPort 0 lets the proxy pick a port, and port() returns the bound one.
			int proxy = port(start("http_proxy(9)", "serverName", "HTTP VPN user auth", "listenPort", "0", "listenAddr", "127.0.0.1",
					"needAuth", "1"));
			int originPort = origin.getAddress().getPort();
			String ok = get(proxy, originPort, "proxyuser:s3cret");
			assertTrue(ok.startsWith("HTTP/1.0 200") && ok.endsWith("hello /vpnuser"), ok);
			String refused = get(proxy, originPort, "proxyuser:wrong");
			// 407 means authentication is required. The origin's body must not come through.
			assertTrue(refused.startsWith("HTTP/1.0 407") && !refused.contains("hello"), refused);
			String unknown = get(proxy, originPort, "nobody:s3cret");
			assertTrue(unknown.startsWith("HTTP/1.0 407"), unknown);
		} finally {
			origin.stop(0);
		}
	}
}
