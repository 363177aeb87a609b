/*
 * Reads and builds one L2TP attribute-value pair: a 6-byte header (a flags word holding the
 * mandatory bit and a 10-bit length, then vendor id, then type) followed by the value. The parsing
 * constructor reads at an offset within a buffer and leaves length at 0 when the bounds are bad,
 * so callers can check getLength() to validate the AVP and to step to the next one. The factory
 * methods build outgoing AVPs with vendor id 0, and toBytes writes the header and value back out.
 */
package app.avp;

import com.elviro.common.ByteUtil;

/**
 * An L2TP attribute-value pair (RFC 2661 4.1): M bit 0x8000, H bit 0x4000, 10-bit length, vendor id, attribute type,
 * value. Hidden AVPs are not supported.
 */
public class Avp {
	private static final int MANDATORY_FLAG = 0x8000;
	private static final int LENGTH_MASK = 0x03FF;
	private static final int HEADER_LENGTH = 6;

	private boolean mandatory;
	private short vendorId;
	private short type;
	private byte[] value = new byte[0];
	private int length;

	/** reads one AVP; a length that does not fit (below 6 or beyond max) leaves getLength() at 0 */
	public Avp(byte[] data, int offset, int max) {
		// The header must fit both in the allowed span and in the array before any field is read.
		if (max < HEADER_LENGTH || offset + HEADER_LENGTH > data.length) {
			return;
		}
		int flags = ByteUtil.readShort(data, offset) & 0xFFFF;
		// The length sits in the low 10 bits; for example, flags 0x8008 gives mandatory, length 8
		// and a 2-byte value.
		int len = flags & LENGTH_MASK;
		if (len < HEADER_LENGTH || len > max || offset + len > data.length) {
			return;
		}
		this.mandatory = (flags & MANDATORY_FLAG) != 0;
		this.vendorId = ByteUtil.readShort(data, offset + 2);
		this.type = ByteUtil.readShort(data, offset + 4);
		// A length of exactly 6 means the value is empty.
		this.value = len > HEADER_LENGTH ? ByteUtil.subBytes(data, offset + HEADER_LENGTH, len - HEADER_LENGTH) : new byte[0];
		this.length = len;
	}

	private Avp(short type, byte[] value, boolean mandatory) {
		this.type = type;
		this.value = value;
		this.mandatory = mandatory;
		this.length = HEADER_LENGTH + value.length;
	}

	public static Avp create(short type, short value, boolean mandatory) {
		return new Avp(type, ByteUtil.toBytes(value), mandatory);
	}

	public static Avp createInt(short type, int value, boolean mandatory) {
		return new Avp(type, ByteUtil.toBytes(value), mandatory);
	}

	public static Avp createString(short type, String value, boolean mandatory) {
		return new Avp(type, value.getBytes(), mandatory);
	}

	public int getLength() {
		return length;
	}

	public short getType() {
		return type;
	}

	public short getShortValue() {
		return ByteUtil.readShort(value, 0);
	}

	public void setShortValue(short v) {
		// A value shorter than 2 bytes is replaced and the length recomputed; a longer value keeps
		// its length and only its first two bytes are overwritten.
		if (value.length < 2) {
			value = new byte[2];
			length = HEADER_LENGTH + 2;
		}
		System.arraycopy(ByteUtil.toBytes(v), 0, value, 0, 2);
	}

	public byte[] toBytes() {
		byte[] b = new byte[length];
		// The mandatory bit and the masked length together rebuild the first header word.
		int flags = (mandatory ? MANDATORY_FLAG : 0) | (length & LENGTH_MASK);
		System.arraycopy(ByteUtil.toBytes((short) flags), 0, b, 0, 2);
		System.arraycopy(ByteUtil.toBytes(vendorId), 0, b, 2, 2);
		System.arraycopy(ByteUtil.toBytes(type), 0, b, 4, 2);
		System.arraycopy(value, 0, b, HEADER_LENGTH, value.length);
		return b;
	}

	@Override
	public String toString() {
		return "AVP type:" + type + (mandatory ? " M" : "") + " vendor:" + vendorId + " value:" + ByteUtil.toHex(value);
	}
}
