package app.proxy.session;

import static app.proxy2.ProxyTestSupport.port;
import static app.proxy2.ProxyTestSupport.readAll;
import static app.proxy2.ProxyTestSupport.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

/** ftp_proxy: USER name@host, PASV rewritten to the proxy's own data port, download, unreachable server. */
public class FtpProxyHandlerTest {

	/**
	 * true if something accepts a connection on the port; any connect failure counts as not
	 * listening.
	 */
	static boolean isListening(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Test
	void userAtHostPasvAndDownloadThroughTheProxy() throws Exception {
		ServerSocket control;
		try {
			// the proxy always dials port 21 (needs root, as CI runs)
			control = new ServerSocket(21, 5, InetAddress.getByName("127.0.0.2"));
		} catch (IOException e) {
			assumeTrue(false, "cannot bind 127.0.0.2:21: " + e.getMessage());
			return;
		}
		// ephemeral data port on the server side; the client never reaches it directly, only
		// through the proxy's own data port.
		ServerSocket data = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.2"));
		LoopbackServers.lines(control, "220 fake ftp\r\n", (cmd, s) -> {
			try {
				if (cmd.equals("USER anon"))
					return "331 password\r\n";
				if (cmd.startsWith("PASS"))
					return "230 logged in\r\n";
				if (cmd.equals("FEAT"))
					return "211-Features:\r\n MDTM\r\n211 End\r\n";
				if (cmd.equals("PASV"))
					return "227 Entering Passive Mode (127,0,0,2," + data.getLocalPort() / 256 + "," + data.getLocalPort() % 256 + ")\r\n";
				if (cmd.equals("RETR file.txt")) {
					// the 150 goes out before the data transfer and the 226 is returned after it,
					// so the client sees them on either side of the file.
					s.getOutputStream().write("150 sending\r\n".getBytes());
					try (Socket d = data.accept()) {
						d.getOutputStream().write("file content".getBytes());
					}
					return "226 done\r\n";
				}
			} catch (IOException e) {
			}
			// any other command, including PORT, gets a 500 that echoes it.
			return "500 " + cmd + "\r\n";
		});
		try (ServerSocket c = control; ServerSocket d = data) {
			int proxy = port(start("ftp_proxy(1)", "serverName", "FTP test", "listenPort", "0", "listenAddr", "127.0.0.1"));
			try (Socket s = new Socket("127.0.0.1", proxy)) {
				s.setSoTimeout(5000);
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				assertTrue(in.readLine().startsWith("220 FTP test"));
				s.getOutputStream().write("USER anon@127.0.0.2\r\n".getBytes());
				assertEquals("331 password", in.readLine());
				// PASS and PASV in one write: the proxy must answer pipelined commands in order.
				s.getOutputStream().write("PASS x\r\nPASV\r\n".getBytes());
				assertEquals("230 logged in", in.readLine());
				String pasv = in.readLine();
				// the proxy's own address and wording, not the server's "Passive Mode" line, so
				// this reply is generated by the proxy.
				assertTrue(pasv.startsWith("227 Entering PASV (127,0,0,1,"), pasv);
				String[] p = pasv.substring(pasv.indexOf('(') + 1, pasv.indexOf(')')).split(",");
				// reverses the PASV encoding: high * 256 + low.
				int dataPort = Integer.parseInt(p[4]) * 256 + Integer.parseInt(p[5]);
				// as a passive client does, the data connection is opened before RETR is sent.
				try (Socket ds = new Socket("127.0.0.1", dataPort)) {
					ds.setSoTimeout(5000);
					s.getOutputStream().write("RETR file.txt\r\n".getBytes());
					assertEquals("150 sending", in.readLine());
					assertEquals("file content", readAll(ds.getInputStream()));
				}
				assertEquals("226 done", in.readLine());
				// a continuation line without a code reaches the client
				s.getOutputStream().write("FEAT\r\n".getBytes());
				assertEquals("211-Features:", in.readLine());
				assertEquals(" MDTM", in.readLine());
				assertEquals("211 End", in.readLine());
				// a PORT naming another host than the client is answered, not left waiting
				s.getOutputStream().write("PORT 10,0,0,9,4,1\r\n".getBytes());
				assertTrue(in.readLine().startsWith("500"));
				// the data connection's listening socket is closed once the transfer ends
				for (int i = 0; i < 40 && isListening(dataPort); i++)
					Thread.sleep(100);
				assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", dataPort).close());
			}
		}
	}

	@Test
	void unreachableServerClosesTheClient() throws Exception {
		int proxy = port(start("ftp_proxy(2)", "serverName", "FTP down", "listenPort", "0", "listenAddr", "127.0.0.1"));
		try (Socket s = new Socket("127.0.0.1", proxy)) {
			s.setSoTimeout(5000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			assertTrue(in.readLine().startsWith("220 FTP down"));
			// nothing listens on 127.0.0.3:21
			s.getOutputStream().write("USER anon@127.0.0.3\r\n".getBytes());
			// null means the proxy closed the connection without sending any reply.
			assertEquals(null, in.readLine());
		}
	}
}
