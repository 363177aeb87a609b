package app.proxy.session;

import static app.proxy2.ProxyTestSupport.exchange;
import static app.proxy2.ProxyTestSupport.port;
import static app.proxy2.ProxyTestSupport.start;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.elviro.common.encrypt.DesEncrypter;
import com.elviro.vpn.common.type.User;
import com.sun.net.httpserver.HttpServer;

import app.hibernate.HibernateHelper;

/** SOCKS 4/4a/5 through the socks service: CONNECT, BIND, UDP ASSOCIATE, auth, errors; HTTP over a SOCKS chain. */
public class SocksHandlerTest {

	static ServerSocket echo;
	static int socks;

	@BeforeAll
	static void startServers() throws Exception {
		echo = LoopbackServers.echo("127.0.0.1", 0);
		socks = port(start("socks(1)", "serverName", "SOCKS test", "listenPort", "0", "listenAddr", "127.0.0.1"));
	}

	@AfterAll
	static void stopServers() throws Exception {
		echo.close();
	}

	static Socket open(int port) throws Exception {
		Socket s = new Socket("127.0.0.1", port);
		s.setSoTimeout(5000);
		return s;
	}

	/**
	 * big-endian port: 1080 gives {4, 56}.
	 */
	static byte[] hiLo(int port) {
		return new byte[] { (byte) (port >> 8), (byte) port };
	}

	static byte[] cat(byte[]... parts) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (byte[] p : parts)
			out.writeBytes(p);
		return out.toByteArray();
	}

	static void assertEchoes(Socket s) throws Exception {
		s.getOutputStream().write("ping".getBytes());
		assertEquals("ping", new String(s.getInputStream().readNBytes(4)));
	}

	/** SOCKS5 greeting with no authentication, then the request; returns the 10-byte reply */
	static byte[] socks5(Socket s, int cmd, byte[] addr, int port) throws Exception {
		OutputStream out = s.getOutputStream();
		InputStream in = s.getInputStream();
		// version 5, one method offered, method 0 (no authentication).
		out.write(new byte[] { 5, 1, 0 });
		assertArrayEquals(new byte[] { 5, 0 }, in.readNBytes(2));
		// version 5, command, reserved 0, address type 1 (IPv4).
		out.write(cat(new byte[] { 5, (byte) cmd, 0, 1 }, addr, hiLo(port)));
		// version, reply code, reserved, address type, 4 address bytes and 2 port bytes.
		return in.readNBytes(10);
	}

	static final byte[] LOCAL = { 127, 0, 0, 1 };

	@Test
	void socks4And4aConnect() throws Exception {
		try (Socket s = open(socks)) {
			// SOCKS4: version 4, command 1 (CONNECT), port, IPv4 address, NUL-terminated user id;
			// the 8-byte reply carries 90 in byte 1 when granted.
			s.getOutputStream().write(cat(new byte[] { 4, 1 }, hiLo(echo.getLocalPort()), LOCAL, "me\0".getBytes()));
			assertEquals(90, s.getInputStream().readNBytes(8)[1]);
			assertEchoes(s);
		}
		try (Socket s = open(socks)) {
			s.getOutputStream().write(cat(new byte[] { 4, 1 }, hiLo(echo.getLocalPort()), new byte[] { 0, 0, 0, 1 },
					"me\0localhost\0".getBytes()));
			assertEquals(90, s.getInputStream().readNBytes(8)[1]);
			assertEchoes(s);
		}
	}

	@Test
	void socks5ConnectAndBind() throws Exception {
		try (Socket s = open(socks)) {
			assertEquals(0, socks5(s, 1, LOCAL, echo.getLocalPort())[1]);
			assertEchoes(s);
		}
		try (Socket s = open(socks)) {
			// BIND sends two replies: the first names the listening port, the second the peer once
			// it connects.
			byte[] first = socks5(s, 2, LOCAL, 0);
			assertEquals(0, first[1]);
			// the port is in bytes 8 and 9, high byte first.
			int bound = ((first[8] & 0xFF) << 8) | (first[9] & 0xFF);
			try (Socket peer = open(bound)) {
				byte[] second = s.getInputStream().readNBytes(10);
				assertEquals(0, second[1]);
				assertEquals(peer.getLocalPort(), ((second[8] & 0xFF) << 8) | (second[9] & 0xFF));
				peer.getOutputStream().write("from peer".getBytes());
				assertEquals("from peer", new String(s.getInputStream().readNBytes(9)));
				s.getOutputStream().write("to peer".getBytes());
				assertEquals("to peer", new String(peer.getInputStream().readNBytes(7)));
			}
		}
	}

	@Test
	void socks5UdpAssociateRelaysToTheTarget() throws Exception {
		// the relay tells client from target by source address: the target lives on 127.0.0.2
		try (DatagramSocket target = LoopbackServers.udpEcho("127.0.0.2");
				DatagramSocket client = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
				Socket s = open(socks)) {
			byte[] reply = socks5(s, 3, new byte[4], 0);
			assertEquals(0, reply[1]);
			int relay = ((reply[8] & 0xFF) << 8) | (reply[9] & 0xFF);
			// UDP request header: 2 reserved bytes, fragment 0, address type 1, target address and
			// port, then the payload.
			byte[] datagram = cat(new byte[] { 0, 0, 0, 1, 127, 0, 0, 2 }, hiLo(target.getLocalPort()), "udp!".getBytes());
			client.setSoTimeout(5000);
			client.send(new DatagramPacket(datagram, datagram.length, InetAddress.getByName("127.0.0.1"), relay));
			DatagramPacket back = new DatagramPacket(new byte[256], 256);
			client.receive(back);
			// from offset 3 (address type on): the reply must name the target as source and carry
			// the payload unchanged.
			assertEquals(new String(datagram, 3, datagram.length - 3), new String(back.getData(), 3, back.getLength() - 3));
		}
	}

	@Test
	void socks5UdpReplyFillingTheBufferStillReachesTheClient() throws Exception {
		try (DatagramSocket target = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"));
				DatagramSocket client = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
				Socket s = open(socks)) {
			byte[] reply = socks5(s, 3, new byte[4], 0);
			int relay = ((reply[8] & 0xFF) << 8) | (reply[9] & 0xFF);
			byte[] datagram = cat(new byte[] { 0, 0, 0, 1, 127, 0, 0, 2 }, hiLo(target.getLocalPort()), "big?".getBytes());
			client.setSoTimeout(5000);
			target.setSoTimeout(5000);
			client.send(new DatagramPacket(datagram, datagram.length, InetAddress.getByName("127.0.0.1"), relay));
			DatagramPacket req = new DatagramPacket(new byte[64], 64);
			target.receive(req);
			target.send(new DatagramPacket(new byte[2048], 2048, req.getSocketAddress()));
			DatagramPacket back = new DatagramPacket(new byte[4096], 4096);
			client.receive(back);
			// 10-byte header plus the full 2048-byte payload: 2058.
			assertEquals(2058, back.getLength());
		}
	}

	@Test
	void unsupportedCommandsAndUnreachableTargetsAreAnswered() throws Exception {
		try (Socket s = open(socks)) {
			// reply 7 for an unknown command, after which the proxy closes the connection.
			assertEquals(7, socks5(s, 9, LOCAL, echo.getLocalPort())[1]);
			assertEquals(-1, s.getInputStream().read());
		}
		try (Socket s = open(socks)) {
			// command 3 does not exist in SOCKS4, so it gets reply 91.
			s.getOutputStream().write(cat(new byte[] { 4, 3 }, hiLo(echo.getLocalPort()), LOCAL, "\0".getBytes()));
			assertEquals(91, s.getInputStream().readNBytes(8)[1]);
		}
		int closed;
		try (ServerSocket ss = new ServerSocket(0)) {
			closed = ss.getLocalPort();
		}
		try (Socket s = open(socks)) {
			// reply 4 when the target port refuses the connection.
			assertEquals(4, socks5(s, 1, LOCAL, closed)[1]);
		}
	}

	@Test
	void httpProxyReachesTheOriginThroughTheSocksChain() throws Exception {
		HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		origin.createContext("/", ex -> {
			byte[] b = ("via socks " + ex.getRequestURI()).getBytes();
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		origin.start();
		try {
			int http = port(start("http_proxy(11)", "serverName", "HTTP over SOCKS", "listenPort", "0", "listenAddr", "127.0.0.1",
					"isUseSocksProxy", "1", "socksProxyChain", "127.0.0.1(" + socks + ":5)"));
			int o = origin.getAddress().getPort();
			String page = exchange("127.0.0.1", http, "GET http://127.0.0.1:" + o + "/chain HTTP/1.0\r\n\r\n");
			assertTrue(page.startsWith("HTTP/1.0 200") && page.endsWith("via socks /chain"), page);
		} finally {
			origin.stop(0);
		}
	}

	/** RFC 1929 sub-negotiation; returns the server's answer to the greeting and the status byte (-1: closed) */
	static int[] login(Socket s, String user, String password) throws Exception {
		// one method offered: 2, username/password.
		s.getOutputStream().write(new byte[] { 5, 1, 2 });
		byte[] method = s.getInputStream().readNBytes(2);
		// RFC 1929: version 1, then each of user and password prefixed by a one-byte length, so
		// lengths above 255 wrap.
		s.getOutputStream().write(cat(new byte[] { 1, (byte) user.length() }, user.getBytes(), new byte[] { (byte) password.length() },
				password.getBytes()));
		// the method the server chose, then the sub-negotiation version and status; both reads
		// give -1 when the server closes instead.
		return new int[] { method[1], s.getInputStream().read(), s.getInputStream().read() };
	}

	@Test
	void userPasswordAuthenticationIsCheckedAgainstTheUserDatabase() throws Exception {
		User user = new User();
		user.setUid(901);
		user.setUsername("socksuser");
		// the stored password is DES-encrypted and marked with the "ENC:" prefix.
		user.setPassword("ENC:" + DesEncrypter.getInstance().encrypt("secret"));
		user.setIp("10.0.9.1");
		HibernateHelper.merge(user);
		// ProxyManager registers the user database's validator when it starts a service
		int auth = port(start("socks(2)", "serverName", "SOCKS auth", "listenPort", "0", "listenAddr", "127.0.0.1", "needAuth", "1"));
		try (Socket s = open(auth)) {
			s.getOutputStream().write(new byte[] { 5, 1, 0 });
			// offering only "no authentication" to a service that needs it gets 0xFF, no
			// acceptable method.
			assertArrayEquals(new byte[] { 5, (byte) 0xFF }, s.getInputStream().readNBytes(2));
		}
		try (Socket s = open(auth)) {
			s.getOutputStream().write(cat(new byte[] { 4, 1 }, hiLo(echo.getLocalPort()), LOCAL, "\0".getBytes()));
			// a SOCKS4 request gets the same SOCKS5 refusal, since SOCKS4 cannot authenticate.
			assertArrayEquals(new byte[] { 5, (byte) 0xFF }, s.getInputStream().readNBytes(2));
		}
		try (Socket s = open(auth)) {
			// a wrong password closes the connection without a status reply.
			assertArrayEquals(new int[] { 2, -1, -1 }, login(s, "socksuser", "wrong"));
		}
		try (Socket s = open(auth)) {
			// method 2 chosen, sub-negotiation version 1, status 0 (success).
			assertArrayEquals(new int[] { 2, 1, 0 }, login(s, "socksuser", "secret"));
			s.getOutputStream().write(cat(new byte[] { 5, 1, 0, 1 }, LOCAL, hiLo(echo.getLocalPort())));
			assertEquals(0, s.getInputStream().readNBytes(10)[1]);
			assertEchoes(s);
		}
	}
}
