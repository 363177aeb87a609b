/*
 * Reuses NoncePayload parsing, so the bytes after the first 4 become the nonce; only payloadType
 * changes.
 */
package ike.payloads;

import vpn.ipsec.IkeConstants;

/**
 * Implementation of key exchange payload
 * 
 */
public class KeyExchangePayload extends NoncePayload
{

	public KeyExchangePayload(byte[] body, int start, int length)
	{
		super(body, start, length);
		payloadType = IkeConstants.PAYLOAD_KEY_EXCHANGE;
	}
}
