package ntp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.jupiter.api.Test;

/** SNTP against a responder on 127.0.0.1:123 (needs root). */
public class NtpClientTest {

	@Test
	public void returnsTheRespondersTime() throws Exception {
		// Port 123 is below 1024, so binding it needs root.
		try (DatagramSocket responder = new DatagramSocket(123, InetAddress.getByName("127.0.0.1"))) {
			// The responder thread gives up after 5 s if no request arrives.
			responder.setSoTimeout(5000);
			Thread t = new Thread(() -> {
				try {
					DatagramPacket req = new DatagramPacket(new byte[48], 48);
					responder.receive(req);
					// 0x1B is LI 0, version 3, mode 3 (client), the SNTP request header. Anything
					// else gets no reply.
					if (req.getLength() != 48 || req.getData()[0] != 0x1B)
						return;
					byte[] reply = new byte[48];
					reply[0] = 0x1C; // version 3, mode 4 (server)
					// transmit timestamp 3208988800.5 s since 1900 = 10^9 s + 500 ms since 1970
					long s = 3208988800L;
					// Big-endian seconds in bytes 40–43.
					for (int i = 0; i < 4; i++)
						reply[40 + i] = (byte) (s >> (24 - 8 * i));
					// The fraction's top bit, 0x80 in byte 44, is half a second, which gives the
					// 500 ms.
					reply[44] = (byte) 0x80;
					responder.send(new DatagramPacket(reply, 48, req.getSocketAddress()));
				} catch (Exception e) {
				}
			});
			t.start();
			assertEquals(1000000000500L, NtpClient.queryServerTime("127.0.0.1"));
			// Bounded, so a responder that never got a request can't hang the test.
			t.join(5000);
		}
	}

	@Test
	public void unreachableServerGivesZero() {
		// nothing listens on 127.0.0.1:123: no reply within the client's 20 s timeout
		assertEquals(0, NtpClient.queryServerTime("127.0.0.1"));
	}
}
