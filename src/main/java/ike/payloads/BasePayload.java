/*
 * Reads and writes the four-byte generic header that the payload classes share: a next-payload
 * type byte, a critical byte and a 16-bit length. A subclass's parsing constructor calls the
 * constructor here to read the header at the given offset, then reads its own body starting at
 * offset + 4. Its toBytes starts from the header built here and appends its body. Nothing here
 * computes the length, so subclasses must set it or recompute it in updateLength.
 */
package ike.payloads;

import app.log.LogConfig;
import com.elviro.common.ByteUtil;
import vpn.ipsec.IkeConstants;

import org.apache.log4j.Logger;

/**
 * Base class for all payloads
 */
public abstract class BasePayload
{
    protected static Logger      logger = LogConfig.getLogger(BasePayload.class);
    protected byte               nextPayload;
    protected byte               critical;
    protected short              payloadLength;
    protected byte               payloadType = 0;

    public BasePayload()
    {
        nextPayload = 0;
        critical = 0;
    }

    /**
     * The header is read from bytes[offset] onward, and at least four bytes must be present there;
     * parse takes length but does not use it.
     */
    public BasePayload(byte[] bytes, int offset, int length)
    {
        // These should be common to all payloads
        parse(bytes, offset, length);
    }

    protected void parse(byte[] bytes, int offset, int length)
    {
        nextPayload = ByteUtil.readByte(bytes, offset);
        critical = ByteUtil.readByte(bytes, offset + 1);
        payloadLength = ByteUtil.readShort(bytes, offset + 2);
    }

    public byte[] toBytes()
    {
        // payloadLength is copied as it stands, so it must already hold the full serialized size,
        // header included, before toBytes is called.
        byte[] bytes = new byte[4];
        bytes[0] = nextPayload;
        bytes[1] = critical;
        System.arraycopy(ByteUtil.toBytes(payloadLength), 0, bytes, 2, 2);
        return bytes;
    }

    /**
     * Subclasses recompute payloadLength from their contents here; several of them leave this
     * empty and keep whatever length was parsed or set.
     */
    public abstract void updateLength();

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("nextPayload: " + IkeConstants.describePayloadType(nextPayload));
        sb.append("\n");
        sb.append("payloadLength: " + payloadLength);
        sb.append("\n");
        return sb.toString();
    }

    public byte getNextPayload()
    {
        return nextPayload;
    }

    public void setNextPayload(byte nextPayload)
    {
        this.nextPayload = nextPayload;
    }

    public short getPayloadLength()
    {
        return payloadLength;
    }

    /**
     * Widens the signed short, so a stored length above 32767 comes back negative.
     */
    public int getLength()
    {
        return payloadLength;
    }

    public void setPayloadLength(short payloadLength)
    {
        this.payloadLength = payloadLength;
    }

    public byte getPayloadType()
    {
        return payloadType;
    }

    public void setPayloadType(byte payloadType)
    {
        this.payloadType = payloadType;
    }
}
