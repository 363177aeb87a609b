/*
 * Parses a notify payload into header bytes, protocol id, SPI size, message type, an optional SPI
 * and optional trailing data, and writes back only the parts that were present. Bounds come from
 * getLength(); the caller's length is only compared against it for logging.
 */
package ike.payloads;

import com.elviro.common.ByteUtil;
import vpn.ipsec.IkeConstants;


/**
 * Implementation of notify payload
 * 
 */
public class NotifyPayload extends BasePayload
{
	private byte[] notifyHeader;
	private byte protocolId;
	private byte spiSize;
	private short messageType;
	private byte[] spi;
	private byte[] notificationData;

	public NotifyPayload(byte[] body, int start, int length)
	{
		super(body, start, length);
		payloadType = IkeConstants.PAYLOAD_NOTIFICATION;

		// A caller range longer than getLength() is logged as leftover bytes at debug level, and a
		// shorter one is logged as an error; parsing goes on in both cases.
		if (length > this.getLength())
		{
			if (logger.isDebugEnabled()) logger.debug("The length is larger than expected. The rest data is: "
					+ ByteUtil.toHex(ByteUtil.subBytesFrom(body, start + this.getLength())));
		}
		else if (length < this.getLength())
		{
			logger.error("The Notification length is less than expected. The expected is " + this.getLength()
					+ ". The real length:" + length);
		}

		notifyHeader = ByteUtil.subBytes(body, start + 4, 4);
		protocolId = ByteUtil.readByte(body, start + 8);
		spiSize = ByteUtil.readByte(body, start + 9);
		messageType = ByteUtil.readShort(body, start + 10);

		if (logger.isDebugEnabled()) logger.debug("Notify Message Type: " + messageType);

		if (spiSize > 0)
		{
			spi = ByteUtil.subBytes(body, start + 12, spiSize);
		}

		// Data is whatever follows the SPI: with getLength() 20 and spiSize 4, 4 bytes are read
		// from start + 16, and with 12 and 0 nothing is read.
		if ((this.getLength() - 12 - spiSize) > 0)
		{
			notificationData = ByteUtil.subBytes(body, start + 12 + spiSize, this.getLength() - 12 - spiSize);

			if (logger.isDebugEnabled()) logger.debug("Notification: " + new String(notificationData));
			if (logger.isDebugEnabled()) logger.debug("Notification data: " + ByteUtil.toHex(notificationData));
		}

	}

	@Override
	public void updateLength()
	{

	}

	@Override
	public byte[] toBytes()
	{
		byte[] bytes = super.toBytes();
		bytes = ByteUtil.concat(bytes, notifyHeader);
		bytes = ByteUtil.concat(bytes, protocolId);
		bytes = ByteUtil.concat(bytes, spiSize);
		bytes = ByteUtil.concat(bytes, messageType);

		// A null spi or null data is skipped, matching the constructor, which leaves them null
		// when absent.
		if (spi != null)
		{
			bytes = ByteUtil.concat(bytes, spi);
		}

		if (notificationData != null)
		{
			bytes = ByteUtil.concat(bytes, notificationData);
		}

		return bytes;
	}
}
