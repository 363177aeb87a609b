package ntp;

/**
 * A 48-byte SNTP packet (RFC 4330); timestamps are seconds since 1900-01-01 in 32.32 fixed point.
 */
public class NtpPacket
{
	/** transmit timestamp (bytes 40-47), seconds since 1900 */
	public double transmitTimestamp;

	private final byte[] data;

	/** a client request: LI 0, version 3, mode 3 */
	public NtpPacket()
	{
		data = new byte[48];
		data[0] = 0x1B;
	}

	public NtpPacket(byte[] buf)
	{
		data = buf;
		transmitTimestamp = readTimestamp(buf, 40);
	}

	public byte[] toByteArray()
	{
		return data;
	}

	private static double readTimestamp(byte[] buf, int off)
	{
		long seconds = com.elviro.common.ByteUtil.readInt(buf, off) & 0xFFFFFFFFL;
		long fraction = com.elviro.common.ByteUtil.readInt(buf, off + 4) & 0xFFFFFFFFL;
		return seconds + fraction / 4294967296.0;
	}

	public static void writeTimestamp(byte[] buf, int off, double secondsSince1900)
	{
		long seconds = (long) secondsSince1900;
		long fraction = (long) ((secondsSince1900 - seconds) * 4294967296.0);
		System.arraycopy(com.elviro.common.ByteUtil.toBytes((int) seconds), 0, buf, off, 4);
		System.arraycopy(com.elviro.common.ByteUtil.toBytes((int) fraction), 0, buf, off + 4, 4);
	}

	/** seconds since 1900 to milliseconds since 1970 */
	public static long toMillis(double secondsSince1900)
	{
		return (long) ((secondsSince1900 - 2208988800.0) * 1000);
	}
}
