package auth;

import com.elviro.common.ByteUtil;

import ppp.option.PppConstants;

/**
 * A PPP frame as carried in L2TP: address/control FF 03, protocol(2), information.
 */
public class PppFrame2 {
	private short protocol;
	private AbstractDataChannel payload;

	public PppFrame2(short protocol, AbstractDataChannel payload) {
		this.protocol = protocol;
		this.payload = payload;
	}

	public PppFrame2(byte[] b, int off, int len) {
		// Address/control FF 03 is optional on input and stripped only when present; the protocol
		// field follows.
		if (len >= 2 && b[off] == (byte) 0xFF && b[off + 1] == 0x03) {
			off += 2;
			len -= 2;
		}
		this.protocol = ByteUtil.readShort(b, off);
		off += 2;
		len -= 2;
		// Protocols with no parser of their own keep the raw information as PppPayload.
		switch (protocol) {
		case PppConstants.PROTOCOL_PAP:
			payload = new PapPacket(b, off, len);
			break;
		case PppConstants.PROTOCOL_CHAP:
			payload = new ChapPacket(b, off, len);
			break;
		case PppConstants.PROTOCOL_IPCP:
			payload = new PppIpcpOption(b, off, len);
			break;
		default:
			payload = new PppPayload(b, off, len);
			break;
		}
	}

	public short getProtocol() {
		return protocol;
	}

	public void setProtocol(short protocol) {
		this.protocol = protocol;
	}

	public AbstractDataChannel getPayload() {
		return payload;
	}

	public byte[] getBytes() {
		byte[] p = payload.serialize();
		// Output always carries FF 03, so a frame read without them grows by two bytes.
		byte[] b = new byte[4 + p.length];
		b[0] = (byte) 0xFF;
		b[1] = 0x03;
		System.arraycopy(ByteUtil.toBytes(protocol), 0, b, 2, 2);
		System.arraycopy(p, 0, b, 4, p.length);
		return b;
	}

	/**
	 * Serialises and parses again, so the copy gets its own payload object.
	 */
	public PppFrame2 copy() {
		byte[] b = getBytes();
		return new PppFrame2(b, 0, b.length);
	}

	@Override
	public String toString() {
		return "PPP protocol:" + ByteUtil.toHex(ByteUtil.toBytes(protocol)) + " " + payload;
	}
}
