package ppp.option;

import com.elviro.common.ByteUtil;

public class ChapOption extends PppOption {

	/**
	 * Construct PPPOption only include Type and one byte length field.
	 * 
	 * @param type
	 */
	public ChapOption(byte type) {
		super(type);
	}

	/**
	 * parse PPP frame option buffer into PPPOption
	 * 
	 * @param opBuff
	 * @param opOffset
	 * @param opLen
	 */
	public ChapOption(byte[] opBuff, int opOffset, int opLen) {
		super(opBuff, opOffset, opLen);
		// The value is everything after the two header bytes, so its size is the length field
		// minus 2; a length of 7 gives 5 value bytes.
		bytes = ByteUtil.subBytes(opBuff, opOffset + 2, length - 2);
	}

	/**
	 * Concatenates the non-null parts into the option value and sets the
	 * length to their sum plus the two header bytes.
	 * 
	 * @param paras
	 */
	public void setParts(byte[]... paras) {
		int sumLen = 0;
		for (byte[] p : paras) {
			if (p != null) {
				sumLen += p.length;
			}
		}
		// The length counts the two header bytes, so parts of 3 and 5 bytes give 10.
		length = (byte) (sumLen + 2);
		bytes = new byte[sumLen];
		int offset = 0;
		for (byte[] p : paras) {
			if (p != null) {
				System.arraycopy(p, 0, bytes, offset, p.length);
				offset += p.length;
			}
		}
	}

	/**
	 * PPPOption write to byte array
	 * 
	 * @return byte array
	 */
	@Override
	public byte[] toBytes() {
		byte[] opBuff = new byte[length];
		int offset = super.writeTo(opBuff, 0, length);
		if (bytes != null) {
			// Only length minus the header is copied, so the value must hold at least that many
			// bytes.
			System.arraycopy(bytes, 0, opBuff, offset, length - offset);
		}
		return opBuff;
	}

}
