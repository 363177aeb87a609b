package app.proxy.session;

import static app.proxy2.ProxyTestSupport.port;
import static app.proxy2.ProxyTestSupport.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

/** pop3_proxy: USER name@host reaches the POP3 server on remotePort and logs in as name, every time. */
public class Pop3ProxyHandlerTest {

	@Test
	void userAtHostIsRelayedToTheServer() throws Exception {
		try (ServerSocket pop3 = LoopbackServers.lines(new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")), "+OK fake pop3\r\n",
				(cmd, s) -> cmd.equals("USER bob") ? "+OK bob\r\n" : cmd.equals("PASS pw") ? "+OK 2 messages\r\n" : "-ERR " + cmd + "\r\n")) {
			int proxy = port(start("pop3_proxy(1)", "serverName", "POP3 test", "listenPort", "0", "listenAddr", "127.0.0.1",
					"remotePort", String.valueOf(pop3.getLocalPort())));
			for (int i = 0; i < 1000; i++) // the server's greeting raced the USER answer in about 1 of 100 sessions
				try (Socket s = new Socket("127.0.0.1", proxy)) {
					s.setSoTimeout(5000);
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					assertTrue(in.readLine().startsWith("+OK "));
					s.getOutputStream().write("USER bob@127.0.0.1\r\n".getBytes());
					// the server's own "+OK fake pop3" greeting must never reach the client; the
					// USER answer is the next line.
					assertEquals("+OK bob", in.readLine());
					s.getOutputStream().write("PASS pw\r\n".getBytes());
					assertEquals("+OK 2 messages", in.readLine());
				}
		}
	}
}
