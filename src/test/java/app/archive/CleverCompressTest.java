package app.archive;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;

public class CleverCompressTest {

	/**
	 * Copies only the packet's offset/length window, because pack and unpack change the length and
	 * the backing array can be longer than the payload.
	 */
	private static byte[] payload(DatagramPacket p) {
		return Arrays.copyOfRange(p.getData(), p.getOffset(), p.getOffset() + p.getLength());
	}

	@Test
	public void packsAndUnpacksDatagrams() throws Exception {
		CleverCompress cc = new CleverCompress();
		byte[] text = "hello datagram, hello datagram, hello datagram! ".repeat(20).getBytes();
		DatagramPacket p = new DatagramPacket(text.clone(), text.length);
		assertTrue(cc.pack(p));
		assertEquals(CleverCompress.FLAG_COMPRESSED, p.getData()[p.getOffset()]);
		// The text repeats one 49-byte phrase 20 times, so it must deflate to under a quarter of
		// its 980 bytes.
		assertTrue(p.getLength() < text.length / 4);
		cc.unpack(p);
		assertArrayEquals(text, payload(p));

		byte[] noise = new byte[800]; // does not shrink: sent raw behind a 1-byte header
		new Random(7).nextBytes(noise);
		p = new DatagramPacket(noise.clone(), noise.length);
		assertFalse(cc.pack(p));
		assertEquals(CleverCompress.FLAG_RAW, p.getData()[p.getOffset()]);
		// Raw form is the 1-byte flag plus the unchanged data: 800 + 1 = 801.
		assertEquals(noise.length + 1, p.getLength());
		cc.unpack(p);
		assertArrayEquals(noise, payload(p));
	}

	@Test
	public void packetsLongerThanTheWorkBufferSurviveARoundTrip() throws Exception {
		CleverCompress cc = new CleverCompress();
		byte[] noise = new byte[3000]; // its deflate output does not fit the 1600-byte work buffer
		new Random(3).nextBytes(noise);
		byte[] text = "hello datagram! ".repeat(200).getBytes(); // 3200 bytes: shrinks, but inflates past the work buffer
		for (byte[] data : new byte[][] { noise, text }) {
			DatagramPacket p = new DatagramPacket(data.clone(), data.length);
			// The return value is ignored here; only the round trip has to come out equal.
			cc.pack(p);
			cc.unpack(p);
			assertArrayEquals(data, payload(p));
		}
	}
}
