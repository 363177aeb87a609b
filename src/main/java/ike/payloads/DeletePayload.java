/*
 * Parses a delete payload from a byte range into its fields and writes them back in the same
 * order. The constructor reads fields at fixed offsets from start, and the SPI list is spiSize
 * times spiCount bytes long. toBytes appends the fields after the bytes from super.toBytes(), and
 * toString splits spiData into one hex line per SPI.
 */
package ike.payloads;

import com.elviro.common.ByteUtil;
import vpn.ipsec.IkeConstants;


/**
 * Implementation of delete payload
 * 
 */
public class DeletePayload extends BasePayload
{
	private byte[] spi;
	private byte protocolId;
	private byte spiSize;
	private short spiCount;
	private byte[] spiData;

	public DeletePayload(byte[] body, int start, int length)
	{
		super(body, start, length);
		payloadType = IkeConstants.PAYLOAD_DELETE;

		// Offsets count from start: a 4-byte spi at +4, single bytes at +8 and +9, a 2-byte count
		// at +10, then the SPI list at +12.
		spi = ByteUtil.subBytes(body, start + 4, 4);
		protocolId = ByteUtil.readByte(body, start + 8);
		spiSize = ByteUtil.readByte(body, start + 9);
		spiCount = ByteUtil.readShort(body, start + 10);
		// Example: spiSize 4 and spiCount 3 take 12 bytes from start + 12.
		spiData = ByteUtil.subBytes(body, start + 12, spiSize * spiCount);

	}

	public byte[] getSpi()
	{
		return spi;
	}

	public void setSpi(byte[] spi)
	{
		this.spi = spi;
	}

	public byte getProtocolId()
	{
		return protocolId;
	}

	public void setProtocolId(byte protocolId)
	{
		this.protocolId = protocolId;
	}

	public byte getSpiSize()
	{
		return spiSize;
	}

	public void setSpiSize(byte spiSize)
	{
		this.spiSize = spiSize;
	}

	public short getSpiCount()
	{
		return spiCount;
	}

	public void setSpiCount(short spiCount)
	{
		this.spiCount = spiCount;
	}

	public byte[] getSpiData()
	{
		return spiData;
	}

	public void setSpiData(byte[] spiData)
	{
		this.spiData = spiData;
	}

	/**
	 * Keeps the length as parsed, so setters that change spiData do not change the stored length.
	 */
	@Override
	public void updateLength()
	{

	}

	@Override
	public byte[] toBytes()
	{
		byte[] bytes = super.toBytes();
		bytes = ByteUtil.concat(bytes, spi);
		bytes = ByteUtil.concat(bytes, protocolId);
		bytes = ByteUtil.concat(bytes, spiSize);
		bytes = ByteUtil.concat(bytes, spiCount);
		bytes = ByteUtil.concat(bytes, spiData);

		return bytes;
	}

	@Override
	public String toString()
	{
		StringBuffer s = new StringBuffer();

		s.append("Number of SPI: " + getSpiCount());
		s.append("\n");
		s.append("Size of SPI: " + getSpiSize());
		s.append("\n");
		for (int i = 0; i < getSpiCount(); i++)
		{
			// SPI i starts at i * spiSize; with spiSize 4, SPI 2 covers bytes 8 to 11 of spiData.
			byte[] spiBytes = ByteUtil.subBytes(getSpiData(), i * getSpiSize(), getSpiSize());
			s.append("SPI " + i + " : " + ByteUtil.toHex(spiBytes));
			s.append("\n");
		}

		return s.toString();
	}

}
