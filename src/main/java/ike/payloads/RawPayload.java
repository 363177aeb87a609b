/*
 * Wraps an unparsed byte range and returns it unchanged from toBytes, with payloadLength set to
 * the given length.
 */
package ike.payloads;

import com.elviro.common.ByteUtil;

/**
 * Raw payload
 * 
 */
public class RawPayload extends BasePayload
{
	private byte[] data;

	public RawPayload(byte[] body, int offset, int length)
	{
		payloadLength = (short) length;

		// A range covering the whole array keeps the caller's array itself instead of copying it.
		if (offset == 0 && body.length == length)
		{
			data = body;
		}
		else
		{
			data = ByteUtil.subBytes(body, offset, length);
		}
	}

	@Override
	public void updateLength()
	{

	}

	@Override
	public byte[] toBytes()
	{
		return data;
	}
}
