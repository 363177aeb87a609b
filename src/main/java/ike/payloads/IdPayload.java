/*
 * Identification payload. After the 4-byte header the body is one ID-type byte, a three-byte
 * protocol/port field and the address bytes that fill out payloadLength. One constructor parses
 * these fields from a buffer and the other builds them from an InetAddress, and toBytes writes
 * them back in the same order.
 */
package ike.payloads;

import com.elviro.common.ByteUtil;
import vpn.ipsec.IkeConstants;

import java.net.InetAddress;

public class IdPayload extends BasePayload
{
    private byte   identificationType = -1;
    private byte[] protocolAndPort;
    private byte[] address;

    public IdPayload(byte[] bytes, int offset, int length)
    {
        super(bytes, offset, length);
        this.payloadType = IkeConstants.PAYLOAD_IDENTIFICATION;
        identificationType = ByteUtil.readByte(bytes, offset + 4);
        protocolAndPort = ByteUtil.subBytes(bytes, offset + 5, 3);
        // The address length comes from the parsed header length, not from the length argument.
        // For example, a header length of 12 yields a 4-byte address.
        address = ByteUtil.subBytes(bytes, offset + 8, this.getPayloadLength() - 8);
    }

    public IdPayload(byte identificationType, InetAddress address)
    {
        // IPv4 gives 8 + 4 = 12 and IPv6 gives 8 + 16 = 24.
        this.payloadLength = (short) (8 + address.getAddress().length);
        this.payloadType = IkeConstants.PAYLOAD_IDENTIFICATION;
        this.nextPayload = IkeConstants.PAYLOAD_HASH;
        this.identificationType = identificationType;
        // Every payload built this way carries the same fixed three-byte protocol/port field.
        this.protocolAndPort = ByteUtil.hexToBytes("11:01:f4");
        this.address = address.getAddress();
    }

    /**
     * Left empty, so payloadLength keeps the value set by the constructor.
     */
    @Override
    public void updateLength()
    {

    }

    @Override
    public byte[] toBytes()
    {
        byte[] bytes = super.toBytes();
        bytes = ByteUtil.appendByte(bytes, identificationType);
        bytes = ByteUtil.concat(bytes, protocolAndPort);
        bytes = ByteUtil.concat(bytes, address);
        // A length mismatch is only logged, and the bytes are returned anyway.
        if (bytes.length != this.getPayloadLength())
        {
            logger.error("build Identification  error.");
            logger.error("Expected length:" + this.getPayloadLength() + "   real length:" + bytes.length);
        }
        return bytes;
    }

    public byte getIdentificationType()
    {
        return identificationType;
    }

    public byte[] getProtocolAndPort()
    {
        return protocolAndPort;
    }

    public byte[] getAddress()
    {
        return address;
    }

}
