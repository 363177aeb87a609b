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
		payloadType = 4;
	}
}
