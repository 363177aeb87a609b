/*
 * Holds a payload whose body after the first 4 bytes is one opaque byte array. setNonce and
 * updateLength keep payloadLength in step with it, and toBytes writes it after super.toBytes().
 */
package ike.payloads;

import com.elviro.common.ByteUtil;
import vpn.ipsec.IkeConstants;


/**
 * Nonce Payload
 * 
 * 
 */
public class NoncePayload extends BasePayload
{
	byte[] nonce;

	public NoncePayload(byte[] body, int start, int length)
	{
		super(body, start, length);

		payloadType = IkeConstants.PAYLOAD_NONCE;
		// Takes getLength() - 4 bytes; a length of 20 gives a 16-byte nonce.
		nonce = ByteUtil.subBytes(body, start + 4, this.getLength() - 4);
	}

	/**
	 * Leaves nonce null, so setNonce must run before updateLength or toBytes.
	 */
	public NoncePayload()
	{
		payloadType = IkeConstants.PAYLOAD_NONCE;
	}

	@Override
	public void updateLength()
	{
		this.payloadLength = (short) (nonce.length + 4);
	}

	@Override
	public byte[] toBytes()
	{
		byte[] bytes = ByteUtil.concat(super.toBytes(), nonce);

		if (bytes.length != getLength())
		{
			logger.error("build nonce id error.");
			logger.error("Expected length:" + getLength() + "   real length:" + bytes.length);
		}

		return bytes;
	}

	@Override
	public String toString()
	{
		String s = super.toString();
		return s + "\n" + ByteUtil.toHex(nonce);
	}

	public byte[] getNonce()
	{
		return nonce;
	}

	public void setNonce(byte[] nonce)
	{
		this.nonce = nonce;
		this.payloadLength = (short) (nonce.length + 4);
	}

}
