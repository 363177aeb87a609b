package vpn.esp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/** Capturing the UDP datagrams sent to 127.0.0.1:port on lo (root and libpcap). */
public class PcapEspSocketTest {

	@Test
	public void capturesDatagramOnLoopbackAlsoAfterConnectAndAnotherSocket() throws Exception {
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		// Needs root and libpcap to capture on lo.
		PcapEspSocket capture = new PcapEspSocket(lo, 45000);
		PcapEspSocket other = null;
		try (DatagramSocket sender = new DatagramSocket(0, lo)) {
			// Resends every 200 ms until the socket closes, so a capture that starts late still
			// sees a datagram. As a daemon thread it can't keep the JVM alive.
			Thread t = new Thread(() -> {
				byte[] b = "esp-test".getBytes();
				while (!sender.isClosed()) {
					try {
						sender.send(new DatagramPacket(b, b.length, lo, 45000));
						Thread.sleep(200);
					} catch (Exception e) {
						return;
					}
				}
			});
			t.setDaemon(true);
			t.start();
			// The packet starts with an empty buffer. The checks expect receive() to fill in data,
			// offset and length itself.
			DatagramPacket p = new DatagramPacket(new byte[0], 0);
			// Preemptive, so a capture that never sees a packet fails after 20 s instead of
			// blocking.
			assertTimeoutPreemptively(Duration.ofSeconds(20), () -> capture.receive(p));
			assertEquals("esp-test", new String(p.getData(), p.getOffset(), p.getLength()));
			// The source port and address must be those of the sending socket.
			assertEquals(sender.getLocalPort(), p.getPort());
			assertEquals(lo, p.getAddress());
			// a second socket on another address, and connect(): this one still gets its datagrams
			other = new PcapEspSocket(InetAddress.getByName("127.0.0.2"), 45002);
			capture.connect(lo, 45000);
			assertTimeoutPreemptively(Duration.ofSeconds(5), () -> capture.receive(p));
			assertEquals("esp-test", new String(p.getData(), p.getOffset(), p.getLength()));
		} finally {
			capture.close();
			if (other != null)
				other.close();
		}
	}
}
