package ppp.option;

import com.elviro.common.ByteUtil;

public class PapOption extends PppOption {

	private short shortValue;

	/**
	 * parse PPP frame option buffer into PPPOption
	 * 
	 * @param opBuff
	 * @param opOffset
	 * @param opLen
	 */
	public PapOption(byte[] opBuff, int opOffset, int opLen) {
		super(opBuff, opOffset, opLen);
		// Exactly two value bytes are read after the header; parseOption builds this class only
		// for a length of 4.
		bytes = ByteUtil.subBytes(opBuff, opOffset + 2, 2);
		shortValue = ByteUtil.readShort(bytes, 0);
	}

	/**
	 * @param type
	 * @param value
	 */
	public PapOption(byte type, short value) {
		this.type = type;
		// Two header bytes plus a two-byte value.
		this.length = (byte) 4;
		setShortValue(value);
	}

	/**
	 * PPPOption write to byte array
	 * 
	 * @return byte array
	 */
	@Override
	public byte[] toBytes() {
		byte[] opBuff = new byte[4];
		int offset = super.writeTo(opBuff, 0, 4);
		// The value array must hold at least two bytes.
		System.arraycopy(bytes, 0, opBuff, offset, 2);
		return opBuff;
	}

	/**
	 * @return the shortValue
	 */
	public short getShortValue() {
		return shortValue;
	}

	/**
	 * @param shortValue
	 *            the shortValue to set
	 */
	public void setShortValue(short shortValue) {
		this.shortValue = shortValue;
		this.bytes = ByteUtil.toBytes(shortValue);
	}

	/**
	 * @return the bytes
	 */
	@Override
	public byte[] getBytes() {
		return bytes;
	}

	/**
	 * @param bytes
	 *            the bytes to set
	 */
	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
		// The array is stored as given, not copied, and the short is read back from it; it needs
		// at least two bytes.
		this.shortValue = ByteUtil.readShort(bytes, 0);
	}

	@Override
	public String toString() {
		StringBuffer s = new StringBuffer();
		s.append(super.toString());
		s.append("  short value:" + shortValue + "   bytes:"
				+ ByteUtil.toHex(bytes));
		return s.toString();
	}

}
