package ppp.option;

import java.util.ArrayList;
import java.util.List;

import app.log.LogConfig;

import com.elviro.common.ByteUtil;

import org.apache.log4j.Logger;

/**
 * An option is a type byte, then a length byte that counts both header bytes, then the value.
 */
public class PppOption {
	protected static Logger logger = LogConfig.getLogger(PppOption.class);

	/**
	 * Parse PPP options from byte array buffer.
	 * @param opBuff
	 * @param opOffset
	 * @param opLen
	 * @return
	 */
	public static List<PppOption> parseOptions(byte[] opBuff, int opOffset, int opLen) {
		List ops = new ArrayList<>();
		PppOption op;
		int processLen = 0;
		// Each step advances by the option's own length field, which parseOption keeps at 2 or
		// more and within what is left, so the loop always moves forward and ends exactly at opLen
		// or throws.
		while (processLen < opLen) {
			op = parseOption(opBuff, opOffset + processLen, opLen - processLen);
			ops.add(op);
			processLen += op.getLength();
		}
		return ops;
	}

	/**
	 * parse one PPP option from byte array buffer
	 * 
	 * @param opBuff
	 * @param offset
	 * @param length
	 * @return an instance of PPPOption
	 */
	private static PppOption parseOption(byte[] opBuff, int offset, int length) {
		// Both header bytes must lie inside the remaining span and inside the array.
		if (length < 2 || offset < 0 || offset + 2 > opBuff.length) {
			throw new IllegalArgumentException("truncated PPP option header");
		}
		byte type = opBuff[offset];
		// The length byte is signed, so values 128 to 255 read as negative and fail the check
		// below.
		byte opLen = opBuff[offset + 1];
		if (opLen < 2 || opLen > length || offset + opLen > opBuff.length) {
			throw new IllegalArgumentException("invalid PPP option length:"
					+ opLen + "   length:" + length);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("parse option type:" + type + "    opLen:" + opLen
					+ "   length:" + length);
		}
		// The subclass is chosen by length alone, not by type: 2 is header only, 4 has a two-byte
		// value, 6 a four-byte value, and anything else keeps the raw value bytes.
		if (opLen == 2) {
			return new PppOption(opBuff, offset, length);
		} else if (opLen == 4) {
			return new PapOption(opBuff, offset, length);
		} else if (opLen == 6) {
			return new IntOption(opBuff, offset, length);
		} else {
			return new ChapOption(opBuff, offset, length);
		}
	}

	/**
	 * option type(type)
	 */
	protected byte type;

	/**
	 * length of option field(length)
	 */
	protected byte length;

	/**
	 * value buffer
	 */
	protected byte[] bytes;

	/**
	 * Construct PPPOption only include Type and one byte length field.
	 * 
	 * @param type
	 */
	public PppOption(byte type) {
		this.type = type;
		this.length = (byte) 2;
	}

	/**
	 * parse PPP frame option buffer into PPPOption
	 * 
	 * @param opBuff
	 * @param opOffset
	 * @param opLen
	 */
	public PppOption(byte[] opBuff, int opOffset, int opLen) {
		// Only the header is read here; subclasses read the value.
		this.type = ByteUtil.readByte(opBuff, opOffset);
		this.length = ByteUtil.readByte(opBuff, opOffset + 1);
	}

	/**
	 * For subclasses that set type and length themselves.
	 */
	public PppOption() {
	}

	/**
	 * PPPOption write to byte array
	 * 
	 * @return byte array
	 */
	public byte[] toBytes() {
		byte[] opBuff = new byte[] { type, length };
		return opBuff;
	}

	/**
	 * write PPP option to byte buffer
	 */
	public int writeTo(byte[] opBuff, int offset, int left) {

		// Only the two header bytes are written, and left is not checked, so the caller must leave
		// room at offset.
		opBuff[offset] = type;
		opBuff[offset + 1] = length;

		return 2;

	}

	/**
	 * @return the type
	 */
	public byte getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(byte type) {
		this.type = type;
	}

	/**
	 * @return the length
	 */
	public byte getLength() {
		return length;
	}

	/**
	 * @param length
	 *            the length to set
	 */
	public void setLength(byte length) {
		this.length = length;
	}

	/**
	 * @return the bytes
	 */
	public byte[] getBytes() {
		return bytes;
	}

	@Override
	public String toString() {
		StringBuffer s = new StringBuffer();
		s.append("type: " + type);
		return s.toString();
	}

}
