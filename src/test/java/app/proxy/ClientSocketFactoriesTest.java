package app.proxy;

import static app.proxy2.ProxyTestSupport.port;
import static app.proxy2.ProxyTestSupport.start;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.proxy.session.LoopbackServers;

/** The client-side helpers reach a loopback echo server through the project's own HTTP and SOCKS services. */
public class ClientSocketFactoriesTest {

	static ServerSocket echo;

	@BeforeAll
	static void startEcho() throws Exception {
		// Port 0 takes a free port, read back through getLocalPort().
		echo = LoopbackServers.echo("127.0.0.1", 0);
	}

	@AfterAll
	static void stopEcho() throws Exception {
		echo.close();
	}

	static void assertEchoes(Socket s) throws Exception {
		try (Socket socket = s) {
			socket.setSoTimeout(5000);
			socket.getOutputStream().write("ping".getBytes());
			// readNBytes blocks until 4 bytes arrive. The 5 s timeout turns a stalled relay into a
			// failure instead of a hang.
			assertEquals("ping", new String(socket.getInputStream().readNBytes(4)));
		}
	}

	@Test
	void tunnelFactoryConnectsThroughTheHttpProxy() throws Exception {
		// listenPort 0 lets the service take a free port, which port(...) reads back.
		int http = port(start("http_proxy(21)", "serverName", "HTTP for tunnel", "listenPort", "0", "listenAddr", "127.0.0.1"));
		// The tunnel reaches the echo server through the HTTP service, sending Basic credentials
		// u/p.
		assertEchoes(ProxyTunnelFactory.createTunnelSocket("127.0.0.1", echo.getLocalPort(), "127.0.0.1", http, "Basic", "u", "p", null));
	}

	@Test
	void socksFactoryConnectsThroughTheSocksService() throws Exception {
		int socks = port(start("socks(21)", "serverName", "SOCKS for factory", "listenPort", "0", "listenAddr", "127.0.0.1"));
		assertEchoes(SocksSocketFactory.createSocketByName("127.0.0.1", echo.getLocalPort(), "127.0.0.1", socks, null, null, null, "5"));
	}
}
