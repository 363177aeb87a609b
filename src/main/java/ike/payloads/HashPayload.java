package ike.payloads;

/**
 * Implementation of hash payload
 * 
 */
public class HashPayload extends NoncePayload
{

	public HashPayload(byte[] body, int start, int length)
	{
		super(body, start, length);
		payloadType = 8;
	}

	public HashPayload(byte[] keyData)
	{
		payloadType = 8;
		payloadLength = (short) (4 + 4 * 5);
		this.nonce = keyData;
	}
}
