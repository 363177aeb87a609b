/*
 * Reuses the nonce payload's parsing and storage for a hash payload, changing only the payload
 * type recorded.
 */
package ike.payloads;

import vpn.ipsec.IkeConstants;

/**
 * Implementation of hash payload
 * 
 */
public class HashPayload extends NoncePayload
{

	public HashPayload(byte[] body, int start, int length)
	{
		super(body, start, length);
		payloadType = IkeConstants.PAYLOAD_HASH;
	}

	public HashPayload(byte[] keyData)
	{
		payloadType = IkeConstants.PAYLOAD_HASH;
		// Length is fixed at 24 (4 + 4 * 5), whatever the length of keyData.
		payloadLength = (short) (4 + 4 * 5);
		this.nonce = keyData;
	}
}
