package app.protocol;

import com.elviro.common.ByteUtil;

/**
 * A DNS query as read from the wire: the header and the first question.
 * A message that cannot be read leaves {@link #isValid()} false.
 */
public class Message2 {

	int id;
	int flags;
	int qdCount;
	/** the first question: name (no trailing dot), type and class */
	String qname;
	int qtype;
	int qclass;
	/** the raw bytes of the first question (name as sent, type, class) */
	byte[] question;

	public Message2(byte[] wire) {
		try {
			id = ByteUtil.readShort(wire, 0) & 0xffff;
			flags = ByteUtil.readShort(wire, 2) & 0xffff;
			qdCount = ByteUtil.readShort(wire, 4) & 0xffff;
			if (qdCount == 0)
				return;
			StringBuilder name = new StringBuilder();
			int end = readName(wire, 12, name, 0);
			qtype = ByteUtil.readShort(wire, end) & 0xffff;
			qclass = ByteUtil.readShort(wire, end + 2) & 0xffff;
			question = ByteUtil.subBytes(wire, 12, end + 4 - 12);
			qname = name.toString();
		} catch (RuntimeException e) {
			qname = null;
		}
	}

	/** reads a name at off into sb (labels joined by dots); returns the offset after the name in place */
	private static int readName(byte[] wire, int off, StringBuilder sb, int jumps) {
		while (true) {
			int len = wire[off] & 0xff;
			if (len == 0)
				return off + 1;
			if ((len & 0xc0) == 0xc0) {
				if (jumps > 16)
					throw new IllegalArgumentException("compression loop");
				readName(wire, ((len & 0x3f) << 8) | (wire[off + 1] & 0xff), sb, jumps + 1);
				return off + 2;
			}
			if ((len & 0xc0) != 0)
				throw new IllegalArgumentException("bad label");
			if (sb.length() > 0)
				sb.append('.');
			sb.append(new String(ByteUtil.subBytes(wire, off + 1, len), java.nio.charset.StandardCharsets.ISO_8859_1));
			off += len + 1;
		}
	}

	/** @return true when the header and a question were read */
	public boolean isValid() {
		return qname != null;
	}

	public String toString() {
		return "id=" + id + " flags=0x" + Integer.toHexString(flags) + " qd=" + qdCount
				+ " question=" + qname + " type=" + qtype + " class=" + qclass;
	}
}
