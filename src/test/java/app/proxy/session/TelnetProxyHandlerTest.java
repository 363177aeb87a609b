package app.proxy.session;

import static app.proxy2.ProxyTestSupport.port;
import static app.proxy2.ProxyTestSupport.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

/** telnet_proxy: prompt, the typed host:port is dialled and relayed. */
public class TelnetProxyHandlerTest {

	@Test
	void typedHostAndPortAreConnectedAndRelayed() throws Exception {
		try (ServerSocket echo = LoopbackServers.echo("127.0.0.1", 0)) {
			// no remoteHost configured: the typed text is the whole host
			int proxy = port(start("telnet_proxy(1)", "serverName", "Telnet test", "listenPort", "0", "listenAddr", "127.0.0.1",
					"userMessage", "welcome"));
			try (Socket s = new Socket("127.0.0.1", proxy)) {
				s.setSoTimeout(5000);
				InputStream in = s.getInputStream();
				String prompt = LoopbackServers.readUntil(in, "Remote host to connect :");
				assertTrue(prompt.contains("Telnet test\r\nwelcome\r\n"), prompt);
				String target = "127.0.0.1:" + echo.getLocalPort();
				s.getOutputStream().write((target + "\r\n").getBytes());
				String connecting = LoopbackServers.readUntil(in, "Please wait...  ");
				assertTrue(connecting.startsWith(target) && connecting.contains("Connecting to host " + target), connecting);
				s.getOutputStream().write("hello".getBytes());
				assertEquals("hello", new String(in.readNBytes(5)));
			}
		}
	}
}
