/*
 * Parses and rebuilds a payload typed NAT_OA, made of an address-family byte, three reserved bytes
 * and the address. The family byte decides the address size. toBytes writes the reserved bytes
 * from fields that parsing never fills, so they always go out as zero.
 */
package ike.payloads;

import com.elviro.common.ByteUtil;
import vpn.ipsec.IkeConstants;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ModeConfigPayload extends BasePayload
{
    private byte   addressFamily = 0;
    private byte   reserved      = 0;
    private short  reserved2     = 0;
    private byte[] address;

    public ModeConfigPayload(byte[] bytes, int offset, int length)
    {
        super(bytes, offset, length);
        this.payloadType = IkeConstants.PAYLOAD_NAT_OA;

        addressFamily = ByteUtil.readByte(bytes, offset + 4);
        // A family value of 1 reads 4 address bytes, and any other value reads 16. The reserved
        // bytes at offset + 5 to + 7 are skipped.
        address = ByteUtil.subBytes(bytes, offset + 8, addressFamily == 1 ? 4 : 16);
        try
        {
            // This only logs at debug level. If getByAddress rejects the bytes, the exception is
            // logged and construction still completes.
            if (logger.isDebugEnabled())
                logger.debug("ip: " + InetAddress.getByAddress(address));
        }
        catch (UnknownHostException e)
        {
            logger.error(e, e);
        }
    }

    /**
     * Left empty, so the parsed header length is what gets written back.
     */
    @Override
    public void updateLength()
    {

    }

    @Override
    public byte[] toBytes()
    {
        byte[] bytes = super.toBytes();
        bytes = ByteUtil.appendByte(bytes, addressFamily);
        bytes = ByteUtil.appendByte(bytes, reserved);
        bytes = ByteUtil.appendShort(bytes, reserved2);
        bytes = ByteUtil.concat(bytes, address);

        return bytes;
    }

}
