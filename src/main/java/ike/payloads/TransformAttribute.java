/*
 * A four-byte transform attribute: a first byte whose top bit is the format flag, a type byte and
 * a 16-bit value. One constructor reads these from a buffer, and the other builds an attribute
 * with the top bit set. toBytes writes the stored firstByte rather than format, so changing format
 * never alters the serialized bytes.
 */
package ike.payloads;

import com.elviro.common.ByteUtil;

public class TransformAttribute
{
    // Attribute format: top bit of the first byte
    private byte  format;
    /**
     * The raw first byte is kept so it can be written back unchanged. The type comes only from the
     * second byte.
     */
    private byte  firstByte;

    private byte  attributeType;

    // value of the attribute
    private short value;

    /**
     * Always 4; it is only reported by the getter, and the parsing constructor ignores its length
     * argument.
     */
    private int   headerLength = 4;

    public TransformAttribute(byte[] bytes, int offset, int length)
    {
        this.firstByte = bytes[offset];
        // The mask is needed because the shift sign-extends. For example, a first byte of 0x80 is
        // -128 as a byte, shifting gives -1, and the mask leaves 1.
        this.format = (byte) ((firstByte >> 7) & 1);
        this.attributeType = bytes[offset + 1];
        this.value = ByteUtil.readShort(bytes, offset + 2);
    }

    public TransformAttribute(byte attributeType, short value)
    {
        this.format = (byte) (1 << 7);
        // With the top bit set and the type kept in the next byte, toBytes writes 0x80 followed by
        // the type byte.
        this.firstByte = (byte) (1 << 7);
        this.attributeType = attributeType;
        this.value = value;
    }

    public byte[] toBytes()
    {
        byte[] bytes = new byte[4];
        bytes[0] = firstByte;
        bytes[1] = attributeType;
        System.arraycopy(ByteUtil.toBytes(value), 0, bytes, 2, 2);
        return bytes;
    }

    public byte getFormat()
    {
        return format;
    }

    /**
     * firstByte is not touched here, so toBytes output stays the same.
     */
    public void setFormat(byte format)
    {
        this.format = format;
    }

    public byte getAttributeType()
    {
        return attributeType;
    }

    public void setAttributeType(byte attributeType)
    {
        this.attributeType = attributeType;
    }

    public short getValue()
    {
        return value;
    }

    public void setValue(short value)
    {
        this.value = value;
    }

    public int getHeaderLength()
    {
        return headerLength;
    }
    
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("type: ");
        sb.append(attributeType);
        sb.append("   ");
        sb.append("value: ");
        sb.append(value);
        return sb.toString();
    }

}
