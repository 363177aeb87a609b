package app.proxy.session;

import static app.proxy2.ProxyTestSupport.port;
import static app.proxy2.ProxyTestSupport.start;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

public class RemoteHostTransportTest {

	@Test
	void forwardsBothWaysToTheRemoteHost() throws Exception {
		try (ServerSocket echo = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			// this echo accepts a single connection and echoes it until end of stream.
			Thread t = new Thread(() -> {
				try (Socket c = echo.accept()) {
					InputStream in = c.getInputStream();
					byte[] buf = new byte[256];
					for (int n; (n = in.read(buf)) > 0;)
						c.getOutputStream().write(buf, 0, n);
				} catch (Exception e) {
				}
			});
			t.setDaemon(true);
			t.start();
			int proxy = port(start("smtp_proxy", "serverName", "TCP forward test", "listenPort", "0", "listenAddr",
					"127.0.0.1", "remoteHost", "127.0.0.1", "remotePort", String.valueOf(echo.getLocalPort())));
			try (Socket s = new Socket("127.0.0.1", proxy)) {
				s.setSoTimeout(5000);
				s.getOutputStream().write("EHLO relay\r\n".getBytes());
				byte[] buf = new byte[64];
				// relies on the 12-byte echo arriving in one read.
				assertEquals("EHLO relay\r\n", new String(buf, 0, s.getInputStream().read(buf)));
			}
		}
	}
}
