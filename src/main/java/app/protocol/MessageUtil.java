package app.protocol;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;

import com.elviro.common.ByteUtil;

/**
 * Byte helpers of the DNS server: hex dumps, the TCP length prefix and name encoding.
 */
public class MessageUtil {

	public static String dump(byte[] b) {
		return ByteUtil.toHex(b, " ");
	}

	public static String dump(DatagramPacket p) {
		return p.getSocketAddress() + " " + dump(ByteUtil.subBytes(p.getData(), p.getOffset(), p.getLength()));
	}

	/** the length given by a two-octet prefix */
	public static int toLength(byte hi, byte lo) {
		return ((hi & 0xff) << 8) | (lo & 0xff);
	}

	/** n = 2: the high byte of len, n = 1: the low byte */
	public static byte lengthByte(int len, int n) {
		return (byte) (len >> (8 * (n - 1)));
	}

	public static byte[] concat(byte[] a, byte[] b) {
		return ByteUtil.concat(a, b);
	}

	/** a dotted name as DNS labels, ending with the root label */
	public static byte[] encodeName(String name) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String label : name.split("\\.")) {
			if (label.length() == 0)
				continue;
			out.write(label.length());
			out.write(label.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), 0, label.length());
		}
		out.write(0);
		return out.toByteArray();
	}
}
