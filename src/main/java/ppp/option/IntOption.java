package ppp.option;

import com.elviro.common.ByteUtil;

public class IntOption extends PppOption {

	private int intValue;

	/**
	 * parse PPP frame option buffer into PPPOption
	 * 
	 * @param opBuff
	 * @param opOffset
	 * @param opLen
	 */
	public IntOption(byte[] opBuff, int opOffset, int opLen) {
		super(opBuff, opOffset, opLen);
		// Exactly four value bytes are read after the header; parseOption builds this class only
		// for a length of 6.
		bytes = ByteUtil.subBytes(opBuff, opOffset + 2, 4);
		intValue = ByteUtil.readInt(bytes, 0);
	}

	public IntOption(byte type, int value) {
		this.type = type;
		// Two header bytes plus a four-byte value.
		this.length = (byte) 6;
		setIntValue(value);
	}

	public IntOption(byte type, byte[] bytes) {
		this.type = type;
		this.length = (byte) 6;
		setBytes(bytes);
	}

	/**
	 * PPPOption write to byte array
	 * 
	 * @return byte array
	 */
	@Override
	public byte[] toBytes() {
		byte[] opBuff = new byte[6];
		int offset = super.writeTo(opBuff, 0, 6);
		// The value array must hold at least four bytes.
		System.arraycopy(bytes, 0, opBuff, offset, 4);
		return opBuff;
	}

	/**
	 * @return the intValue
	 */
	public int getIntValue() {
		return intValue;
	}

	/**
	 * @param intValue
	 *            the intValue to set
	 */
	public void setIntValue(int intValue) {
		this.intValue = intValue;
		this.bytes = ByteUtil.toBytes(intValue);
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
		// The array is stored as given, not copied, and the int is read back from it so both
		// fields agree; it needs at least four bytes.
		this.intValue = ByteUtil.readInt(bytes, 0);
	}

	@Override
	public String toString() {
		StringBuffer s = new StringBuffer();
		s.append(super.toString());
		s.append("  int value:" + intValue + "   bytes:"
				+ ByteUtil.toHex(bytes));
		return s.toString();
	}

}
