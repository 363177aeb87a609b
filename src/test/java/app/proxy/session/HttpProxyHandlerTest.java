package app.proxy.session;

import static app.proxy2.ProxyTestSupport.exchange;
import static app.proxy2.ProxyTestSupport.port;
import static app.proxy2.ProxyTestSupport.start;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import app.proxy2.ProxyTestSupport;

/**
 * one JDK HttpServer, answering "hello " plus the request URI, serves as origin for every test
 * here.
 */
public class HttpProxyHandlerTest {

	static HttpServer origin;
	static int originPort;

	@BeforeAll
	static void startOrigin() throws Exception {
		origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		origin.createContext("/", ex -> {
			byte[] b = ("hello " + ex.getRequestURI()).getBytes();
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		origin.start();
		originPort = origin.getAddress().getPort();
	}

	@AfterAll
	static void stopOrigin() {
		origin.stop(0);
	}

	@Test
	void getAndConnectTunnelReachTheOrigin() throws Exception {
		int proxy = port(start("http_proxy(1)", "serverName", "HTTP test", "listenPort", "0", "listenAddr", "127.0.0.1"));

		String get = exchange("127.0.0.1", proxy,
				"GET http://127.0.0.1:" + originPort + "/page HTTP/1.1\r\nHost: 127.0.0.1:" + originPort + "\r\n\r\n");
		// the proxy answers HTTP/1.0 even for an HTTP/1.1 request.
		assertTrue(get.startsWith("HTTP/1.0 200") && get.endsWith("hello /page"), get);

		try (Socket s = new Socket("127.0.0.1", proxy)) {
			s.setSoTimeout(5000);
			s.getOutputStream().write(("CONNECT 127.0.0.1:" + originPort + " HTTP/1.1\r\n\r\n").getBytes());
			InputStream in = s.getInputStream();
			byte[] buf = new byte[64];
			// relies on the "200 Connection established" line arriving in the first read of at
			// most 64 bytes.
			String established = new String(buf, 0, in.read(buf), StandardCharsets.ISO_8859_1);
			assertTrue(established.contains("200 Connection established"), established);
			// inside the tunnel the request goes to the origin unchanged; HTTP/1.0 makes the
			// origin close, so readAll returns.
			s.getOutputStream().write("GET /tunnel HTTP/1.0\r\nHost: x\r\n\r\n".getBytes());
			String tunnelled = ProxyTestSupport.readAll(in);
			assertTrue(tunnelled.endsWith("hello /tunnel"), tunnelled);
		}
	}

	@Test
	void originDownGivesTheErrorPageAndMissingCredentialsGive407() throws Exception {
		int proxy = port(start("http_proxy(2)", "serverName", "HTTP error test", "listenPort", "0", "listenAddr", "127.0.0.1"));
		// the port is taken and released at once, so nothing should be listening on it.
		int closed;
		try (ServerSocket ss = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			closed = ss.getLocalPort();
		}
		String page = exchange("127.0.0.1", proxy, "GET http://127.0.0.1:" + closed + "/ HTTP/1.0\r\n\r\n");
		assertTrue(page.startsWith("HTTP/1.0 520 Unable to Connect") && page.contains("<HTML>"), page);

		int auth = port(start("http_proxy(3)", "serverName", "HTTP auth test", "listenPort", "0", "listenAddr", "127.0.0.1", "needAuth", "1"));
		String refused = exchange("127.0.0.1", auth,
				"GET http://127.0.0.1:" + originPort + "/ HTTP/1.0\r\n\r\n");
		assertTrue(refused.startsWith("HTTP/1.0 407") && refused.contains("Proxy-Authenticate: Basic"), refused);
		// a 407 must carry no origin body and end right at the header terminator.
		assertTrue(!refused.contains("hello"), refused);
		assertTrue(refused.endsWith("\r\n\r\n"), refused);
	}

	@Test
	void cascadeGoesThroughTheUpstreamProxyByWeight() throws Exception {
		int upstream = port(start("http_proxy(4)", "serverName", "HTTP upstream", "listenPort", "0", "listenAddr", "127.0.0.1"));
		int dead;
		try (ServerSocket ss = new ServerSocket(0)) {
			dead = ss.getLocalPort();
		}
		// entries are host:port:weight, separated by ';'; a live upstream weighted 9 and a dead
		// port weighted 1.
		int cascade = port(start("http_proxy(5)", "serverName", "HTTP cascade", "listenPort", "0", "listenAddr", "127.0.0.1", "isCascade", "1",
				"cascadeProxyIP", "127.0.0.1:" + upstream + ":9;127.0.0.1:" + dead + ":1"));
		String get = exchange("127.0.0.1", cascade, "GET http://127.0.0.1:" + originPort + "/via HTTP/1.0\r\n\r\n");
		assertTrue(get.startsWith("HTTP/1.0 200") && get.endsWith("hello /via"), get);
	}
}
