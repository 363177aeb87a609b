package ike.payloads;

/**
 * Implementation of key exchange payload
 * 
 */
public class KeyExchangePayload extends NoncePayload
{

	public KeyExchangePayload(byte[] body, int start, int length)
	{
		super(body, start, length);
		payloadType = 8;
	}

	public KeyExchangePayload(byte[] keyData)
	{
		payloadType = 8;
		payloadLength = (short) (4 + 4 * 5);
		this.nonce = keyData;
	}
}
