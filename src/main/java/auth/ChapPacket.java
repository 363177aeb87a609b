/*
 * Encodes and decodes the body of a CHAP packet on top of AbstractDataChannel. parse splits a
 * received body into a value-size byte, the value and a name. serialize lays out an outgoing
 * challenge the same way and then hands off to the superclass.
 */
package auth;

import com.elviro.common.ByteUtil;

public class ChapPacket extends AbstractDataChannel {
	public byte valueSize = 0;
	public byte[] challenge;

	public String chapName;

	public ChapPacket(byte code, byte identifier) {
		super(code, identifier, (byte[]) null);
	}

	public ChapPacket(byte[] data, int offset, int dataLen) {
		super(data, offset, dataLen);

	}

	@Override
	protected void parse(byte[] dat, int offset, int len) {
		// The body layout is [size][value][name]. For example, size 16 and len 21 give value bytes
		// 1–16 and a 4-byte name starting at 17.
		data = ByteUtil.subBytes(dat, offset, len);
		valueSize = data[0];
		challenge = com.elviro.common.ByteUtil.subBytes(data, 1, valueSize);
		chapName = new String(data, 1 + valueSize, len - 1 - valueSize);

		if (logger.isDebugEnabled()) {
			logger.debug("Chap name:" + chapName);
		}
	}

	@Override
	public byte[] serialize() {
		// The body is built only when none exists yet. A parsed or already serialized packet
		// reuses its data unchanged.
		if (challenge != null && data == null) {
			int bodyLen = chapName != null ? 1 + 16 + chapName.getBytes().length
					: 1 + 16;
			data = new byte[bodyLen];
			data[0] = valueSize;

			System.arraycopy(challenge, 0, data, 1, 16);
			if (chapName != null) {

				byte[] name = chapName.getBytes();
				System.arraycopy(name, 0, data, 17, name.length);
			}
			// The 4 bytes count the code, identifier and 2-byte length header. For example, name
			// "qq" gives bodyLen 19 and length 23.
			length = (short) (4 + bodyLen);
		}

		return super.serialize();
	}

	public String getChapName() {
		return chapName;
	}

	public void setChapName(String chapName) {
		this.chapName = chapName;
	}

	public byte[] getChallenge() {
		return challenge;
	}

	public void setChallenge(byte[] challenge) {
		this.challenge = challenge;
	}

	public byte getValueSize() {
		return valueSize;
	}

	public void setValueSize(byte valueSize) {
		this.valueSize = valueSize;
	}
}
