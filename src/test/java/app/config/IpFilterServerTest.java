package app.config;

import static app.proxy2.ProxyTestSupport.port;
import static app.proxy2.ProxyTestSupport.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

public class IpFilterServerTest {

	/** connects from the given local address, sends a line and returns what comes back (-1 = closed) */
	private static String talk(String from, int port) throws IOException {
		try (Socket s = new Socket()) {
			s.bind(new InetSocketAddress(from, 0));
			s.connect(new InetSocketAddress("127.0.0.1", port), 5000);
			s.setSoTimeout(5000);
			s.getOutputStream().write("hi".getBytes());
			byte[] buf = new byte[16];
			int n = s.getInputStream().read(buf);
			// A connection the proxy drops reads end of stream and gives "closed". An accepted one
			// gets "hi" echoed back.
			return n < 0 ? "closed" : new String(buf, 0, n);
		}
	}

	@Test
	void listenAddressAndAccessListsRefuseClients() throws Exception {
		try (ServerSocket echo = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			// Echoes one read per connection, then closes it. The thread ends once accept fails
			// after the server socket is closed.
			Thread t = new Thread(() -> {
				while (true) {
					try (Socket c = echo.accept()) {
						InputStream in = c.getInputStream();
						byte[] buf = new byte[16];
						c.getOutputStream().write(buf, 0, in.read(buf));
					} catch (Exception e) {
						return;
					}
				}
			});
			t.setDaemon(true);
			t.start();
			String target = String.valueOf(echo.getLocalPort());

			int denying = port(start("transparent_proxy(1)", "serverName", "deny test", "listenPort", "0", "listenAddr",
					"127.0.0.1", "remoteHost", "127.0.0.1", "remotePort", target, "restrictedAccess", "127.0.0.1"));
			assertEquals("closed", talk("127.0.0.1", denying));
			assertEquals("hi", talk("127.0.0.2", denying));
			// listenAddr=127.0.0.1: nothing listens on the other loopback addresses
			assertThrows(ConnectException.class, () -> new Socket("127.0.0.2", denying).close());

			int permitting = port(start("transparent_proxy(2)", "serverName", "permit test", "listenPort", "0",
					"listenAddr", "127.0.0.1", "remoteHost", "127.0.0.1", "remotePort", target, "restrictedAccess",
					"127.0.0.1", "denyMode", "1"));
			assertEquals("hi", talk("127.0.0.1", permitting));
			assertEquals("closed", talk("127.0.0.2", permitting));
		}
	}
}
