package ike.payloads;

/**
 * Implementation of identification payload
 * 
 */
public class IdentificationPayload extends NoncePayload
{

	public IdentificationPayload(byte[] body, int start, int length)
	{
		super(body, start, length);
		payloadType = 4;
	}
}
