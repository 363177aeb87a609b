package ixsano;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class TransportTest {

	static final InetAddress LOCAL = InetAddress.getLoopbackAddress();

	/**
	 * Builds a UTF-8 datagram addressed to the loopback interface at the given port.
	 */
	static DatagramPacket packet(String text, int port) {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		return new DatagramPacket(b, b.length, LOCAL, port);
	}

	/**
	 * Decodes only the packet's offset/length window, so the unused part of a larger receive
	 * buffer is not included.
	 */
	static String text(DatagramPacket p) {
		return new String(p.getData(), p.getOffset(), p.getLength(), StandardCharsets.UTF_8);
	}

	@Test
	void udpEndpointsExchangeDatagrams() throws Exception {
		UdpEndpoint a = new UdpEndpoint(), b = new UdpEndpoint();
		try {
			a.send(packet("ping", b.getLocalPort()));
			DatagramPacket in = new DatagramPacket(new byte[100], 100);
			b.receive(in);
			assertEquals("ping", text(in));
			// The source port shows the datagram came from a's socket.
			assertEquals(a.getLocalPort(), in.getPort());
		} finally {
			a.close();
			b.close();
		}
	}

	/** the way jalrero and the load balancer use it: PacketReceiver into a PacketQueue; foreign datagrams are dropped */
	@Test
	void encryptedChannelRoundTripDropsForeignDatagrams() throws Exception {
		UdpEndpoint serverSocket = new UdpEndpoint();
		PacketChannel server = new EncryptedChannel(serverSocket);
		PacketChannel client = new EncryptedChannel(new UdpEndpoint());
		UdpEndpoint plain = new UdpEndpoint();
		PacketQueue queue = new PacketQueue(10, "test");
		new PacketReceiver(queue, server).start();
		try {
			// The plain datagram is sent first. If it were accepted it would be queued ahead of
			// the encrypted one, and the text check below would fail.
			plain.send(packet("not encrypted", server.getLocalPort()));
			client.send(packet("jalrero=x", server.getLocalPort()));
			QueuedPacket q = null;
			// Waits up to 50 × 100 ms, about 5 s, because the receiver thread fills the queue on
			// its own schedule.
			for (int i = 0; i < 50 && q == null; i++) {
				queue.waitForPacket(100);
				q = (QueuedPacket) queue.poll();
			}
			assertNotNull(q);
			assertEquals("jalrero=x", text(q.getPacket()));
			assertNull(queue.poll(), "the plain datagram must be dropped");
			// the reply goes back through the channel it came in on
			q.getChannel().send(new DatagramPacket("ok".getBytes(), 2, q.getPacket().getAddress(), q.getPacket().getPort()));
			DatagramPacket reply = new DatagramPacket(new byte[100], 100);
			client.receive(reply);
			assertEquals("ok", text(reply));
		} finally {
			server.close();
			client.close();
			plain.close();
			queue.close();
		}
	}

	/** IxsaNo: TCP (and TLS with a throwaway keystore) "UDP simulator", 4-byte length-prefixed datagrams */
	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void ixsanoServerAndClientExchangeDatagrams(boolean secure, @TempDir Path dir) throws Exception {
		if (secure) {
			File ks = dir.resolve("ks.p12").toFile();
			// keytool is taken from the PATH. The one self-signed key pair serves as both key
			// store and trust store, so each side trusts the other's certificate.
			Process p = new ProcessBuilder("keytool", "-genkeypair", "-alias", "vpn", "-keyalg", "RSA", "-keysize", "2048",
					"-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", ks.getPath(),
					"-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
			// Skips rather than fails when keytool is missing or can't write the keystore.
			Assumptions.assumeTrue(p.waitFor() == 0 && ks.exists(), "keytool can't make a keystore");
			// These JSSE properties are process-wide. The finally block clears them and resets the
			// connector again, so the plain run and later tests don't inherit this keystore.
			for (String k : new String[] { "keyStore", "trustStore" }) {
				System.setProperty("javax.net.ssl." + k, ks.getPath());
				System.setProperty("javax.net.ssl." + k + "Password", "changeit");
			}
			SocketConnector.getInstance().reset();
		}
		int port;
		// Binds port 0 to get a free port and releases it. Another process could take the port
		// before the server binds it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		IxsaNo server = new IxsaNo(port, null, secure, true);
		// Port 0 gives the client an ephemeral local port.
		IxsaNo client = new IxsaNo(0, null, secure, true);
		try {
			client.send(packet("hello over tcp", port));
			DatagramPacket in = new DatagramPacket(new byte[2000], 2000);
			server.receive(in);
			assertEquals("hello over tcp", text(in));
			// The reply goes to the address and port the server saw on the received datagram.
			server.send(new DatagramPacket("reply".getBytes(), 5, in.getAddress(), in.getPort()));
			DatagramPacket reply = new DatagramPacket(new byte[2000], 2000);
			client.receive(reply);
			assertEquals("reply", text(reply));
		} finally {
			client.close();
			server.close();
			for (String k : new String[] { "keyStore", "trustStore", "keyStorePassword", "trustStorePassword" })
				System.clearProperty("javax.net.ssl." + k);
			SocketConnector.getInstance().reset();
		}
	}
}
