/*
 * Marks a NoncePayload as a NAT-D payload; the no-argument form also presets a 24-byte length.
 */
package ike.payloads;

import vpn.ipsec.IkeConstants;

public class HashKey extends NoncePayload
{
    public HashKey(byte[] bytes, int offset, int length)
    {
        super(bytes, offset, length);
        this.payloadType = IkeConstants.PAYLOAD_NAT_D;
    }

    public HashKey()
    {
        this.payloadType = IkeConstants.PAYLOAD_NAT_D;
        // 24 bytes is the 4-byte header plus a 20-byte body.
        this.payloadLength = 24;
    }

}
