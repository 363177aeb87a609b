/*
 * Holds a PPP control packet's header fields and data, built either from field values or by
 * parsing a byte slice, and turned back into bytes by serialize. setData keeps the length field
 * equal to 4 plus the data size, while the parsing constructor takes the length from the wire and
 * uses it to size the data. serialize always writes the length from the current data, not from the
 * length field, so a value set through setLength is never sent.
 */
package auth;

import com.elviro.common.ByteUtil;

import app.log.LogConfig;

import org.apache.log4j.Logger;

/**
 * A PPP control packet: Code(1) Identifier(1) Length(2) Data (RFC 1661 5). An IPv4 datagram has the same layout
 * (its total length sits where the PPP length is), so it is carried as one too.
 */
public class AbstractDataChannel {
	protected static Logger logger = LogConfig.getLogger(AbstractDataChannel.class);

	protected byte code;
	protected byte identifier;
	protected short length;
	protected byte[] data;

	public AbstractDataChannel(byte code, byte identifier, byte[] data) {
		this.code = code;
		this.identifier = identifier;
		setData(data);
	}

	/**
	 * The len argument is not used: the data size comes from the packet's own length field, so b
	 * must hold that many bytes from off.
	 */
	public AbstractDataChannel(byte[] b, int off, int len) {
		this.code = b[off];
		this.identifier = b[off + 1];
		this.length = ByteUtil.readShort(b, off + 2);
		// Masking reads the length as unsigned; the 4 header bytes are subtracted, so a length of
		// 0x000A reads 6 data bytes from off+4.
		parse(b, off + 4, (length & 0xFFFF) - 4);
	}

	/** reads the data field */
	protected void parse(byte[] b, int off, int len) {
		// A length of 4 or less (no data) leaves data null instead of an empty array.
		data = len > 0 ? ByteUtil.subBytes(b, off, len) : null;
	}

	public byte[] serialize() {
		int dataLen = data == null ? 0 : data.length;
		byte[] b = new byte[4 + dataLen];
		b[0] = code;
		b[1] = identifier;
		// The header counts in the length, so 6 data bytes are written with length 0x000A.
		System.arraycopy(ByteUtil.toBytes((short) (4 + dataLen)), 0, b, 2, 2);
		if (dataLen > 0) {
			System.arraycopy(data, 0, b, 4, dataLen);
		}
		return b;
	}

	public byte getCode() {
		return code;
	}

	public void setCode(byte code) {
		this.code = code;
	}

	public byte getIdentifier() {
		return identifier;
	}

	public void setIdentifier(byte identifier) {
		this.identifier = identifier;
	}

	public short getLength() {
		return length;
	}

	public void setLength(short length) {
		this.length = length;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
		this.length = (short) (4 + (data == null ? 0 : data.length));
	}

	@Override
	public String toString() {
		return "code:" + (code & 0xFF) + " id:" + (identifier & 0xFF) + " length:" + (length & 0xFFFF)
				+ (data == null ? "" : " data:" + ByteUtil.toHex(data));
	}
}
