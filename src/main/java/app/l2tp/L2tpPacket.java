/*
 * Parses a raw L2TP control packet into header fields and a list of AVPs, and writes it back to
 * bytes. The constructor reads the 16-bit flags word, five 16-bit header fields at offsets 2 to
 * 10, and then the AVPs that follow the 12-byte header. Callers read or change values through the
 * getters and setters and through AVP lookups by type. toBytes rebuilds a byte array from the
 * current fields and AVP objects. copy instead re-parses the bytes captured at construction.
 */
package app.l2tp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.log.LogConfig;
import com.elviro.common.ByteUtil;

import app.avp.Avp;

import org.apache.log4j.Logger;

public class L2tpPacket
{
    private static Logger LOG = LogConfig.getLogger(L2tpPacket.class);
    /**
     * Holds the whole first 16-bit word. toBytes writes this field, not the boolean bit fields, so
     * changing a bit through its setter alone does not change the serialized header.
     */
    private short flags;
    private boolean typeBit;
    private static short TYPE_FLAG = (short) 0x8000;
    private boolean lengthBit;
    private static short LENGTH_FLAG = 0x4000;
    private boolean sequenceBit;
    private static short SEQUENCE_FLAG = 0x0800;
    private boolean offsetBit;
    private static short OFFSET_FLAG = 0x0200;
    private boolean priorityBit;
    private static short OFFSET_FLAG_ALT = 0x0200;

    private byte version;
    /**
     * Keeps only the low 4 bits of the flags word, which the constructor stores as the version.
     */
    private static short VERSION_MASK = 0x000f;

    private short length;
    private short tunnelId;
    private short sessionId;
    private short ns;
    private short nr;
    private byte[] data;
    /**
     * AVPs in the order they appear on the wire. toBytes and computeLength rely on this order.
     */
    private List<Avp> avps = new ArrayList<Avp>();

    /**
     * Reads the 16-bit word at offset and reports whether its top bit (0x8000) is set, without
     * parsing the rest of the packet.
     */
    public static boolean isControl(byte[] data, int offset)
    {
        if ((ByteUtil.readShort(data, offset) & TYPE_FLAG) == TYPE_FLAG)
        {
            return true;
        }
        return false;
    }

    /**
     * The length argument only bounds the copy into this.data. The AVP loop is bounded by the
     * header's own length field (this.length), not by that argument.
     */
    public L2tpPacket(byte[] data, int offset, int length)
    {
        this.data = ByteUtil.subBytes(data, offset, length);

        this.flags = ByteUtil.readShort(data, offset);
        this.typeBit = hasFlag(TYPE_FLAG);
        this.lengthBit = hasFlag(LENGTH_FLAG);
        this.sequenceBit = hasFlag(SEQUENCE_FLAG);
        this.offsetBit = hasFlag(OFFSET_FLAG);
        this.priorityBit = hasFlag(OFFSET_FLAG_ALT);
        this.version = (byte) (flags & VERSION_MASK);

        this.length = ByteUtil.readShort(data, offset + 2);
        this.tunnelId = ByteUtil.readShort(data, offset + 4);
        this.sessionId = ByteUtil.readShort(data, offset + 6);
        this.ns = ByteUtil.readShort(data, offset + 8);
        this.nr = ByteUtil.readShort(data, offset + 10);

        // AVPs start right after the 12-byte header. Each one is parsed from the bytes that
        // remain, and the cursor then moves on by its length. Example: a header length of 20 with
        // one 8-byte AVP parses at 12, the cursor reaches 20, and the loop ends.
        int avpOffset = 12;
        while (this.length - avpOffset > 0)
        {
            Avp avp = new Avp(data, offset + avpOffset, this.length - avpOffset);
            ((List) this.avps).add(avp);
            // A zero-length AVP would never move the cursor and would loop forever, so parsing
            // stops here. That AVP has already been added to the list.
            if (avp.getLength() == 0)
            {
                LOG.error("The L2TP packet is malformed.");
                break;
            }
            avpOffset += avp.getLength();
        }
    }

    /**
     * Re-parses the byte array captured by the constructor. Header values changed through setters
     * after construction are therefore not carried into the copy.
     */
    public L2tpPacket copy()
    {
        return new L2tpPacket(data, 0, data.length);
    }

    /**
     * Linear scan that returns the first AVP of the given type, or null if there is none.
     */
    public Avp getAvp(short avpType)
    {
        Iterator iterator = this.avps.iterator();
        while (iterator.hasNext())
        {
            Avp avp = (Avp) iterator.next();
            if (avp.getType() == avpType)
            {
                return avp;
            }
        }
        return null;
    }

    public L2tpMessageType getMessageType()
    {
        // maybe this is an zero-length body message(ZLB)
        if (this.length == 12)
        {
            return L2tpMessageType.ZLB;
        }

        // AVP type 0 carries the message type. A packet with a body but no such AVP is logged and
        // yields null.
        Avp typeAvp = getAvp((short) 0);
        if (typeAvp == null)
        {
            LOG.error(new StringBuilder("The type avp is null. The length:").append(length).toString());
            return null;
        }
        return L2tpMessageType.fromCode(typeAvp.getShortValue());
    }

    /**
     * Requires an AVP of type 0. Otherwise getAvp returns null and this call throws
     * NullPointerException.
     */
    public void setMessageType(L2tpMessageType messageType)
    {
        Avp typeAvp = getAvp((short) 0);
        typeAvp.setShortValue(messageType.getValue());
    }

    /**
     * Requires an AVP of type 9 (and type 14 for the session variant below). A missing AVP throws
     * NullPointerException.
     */
    public short getAssignedTunnelId()
    {
        return getAvp((short) 9).getShortValue();
    }

    public short getAssignedSessionId()
    {
        return getAvp((short) 14).getShortValue();
    }

    /**
     * True only when every bit of flag is set in the flags word. A flag of 0 is always true.
     */
    public boolean hasFlag(short flag)
    {
        if ((this.flags & flag) == flag)
        {
            return true;
        }
        return false;
    }

    /**
     * Sums the fixed 12-byte header and each AVP's length as an int. Example: two AVPs of 8 and 10
     * bytes give 30.
     */
    public int computeLength()
    {
        int length = 12; // header length is fixed for 12 bytes
        for (Avp avp : (List<Avp>) (List) avps)
        {
            length = length + avp.getLength();
        }
        return length;
    }

    public byte[] toBytes()
    {
        // The buffer is sized by computeLength, but the header length written below is the stored
        // length field. After adding or resizing AVPs, setLength must be called separately to keep
        // the two in step.
        byte[] data = new byte[computeLength()];
        System.arraycopy(ByteUtil.toBytes(flags), 0, data, 0, 2);
        System.arraycopy(ByteUtil.toBytes(length), 0, data, 2, 2);
        System.arraycopy(ByteUtil.toBytes(tunnelId), 0, data, 4, 2);
        System.arraycopy(ByteUtil.toBytes(sessionId), 0, data, 6, 2);
        System.arraycopy(ByteUtil.toBytes(ns), 0, data, 8, 2);
        System.arraycopy(ByteUtil.toBytes(nr), 0, data, 10, 2);
        int offset = 12;
        for (Avp avp : (List<Avp>) (List) avps)
        {
            System.arraycopy(avp.toBytes(), 0, data, offset, avp.getLength());
            offset = offset + avp.getLength();
        }

        return data;
    }

    @Override
    public String toString()
    {
        StringBuffer description = new StringBuffer();
        description.append("\n");
        // getMessageType logs an error when a packet with a body lacks the type AVP, so printing
        // such a packet also writes that error.
        description.append(new StringBuilder("type:").append(getMessageType()).toString());
        description.append("\n");
        description.append(new StringBuilder("tunnel id:").append(this.tunnelId).toString());
        description.append("\n");
        description.append(new StringBuilder("session id:").append(this.sessionId).toString());
        description.append("\n");
        description.append(new StringBuilder("Ns:").append(this.ns).toString());
        description.append("\n");
        description.append(new StringBuilder("Nr:").append(this.nr).toString());

        description.append("\n");
        description.append("AVPs:");
        for (Avp avp : (List<Avp>) (List) this.avps)
        {
            description.append(new StringBuilder(String.valueOf(avp.toString())).append("\n").toString());
        }

        return description.toString();
    }

    public short getFlags()
    {
        return flags;
    }

    public void setFlags(short flags)
    {
        this.flags = flags;
    }

    public boolean hasTypeBit()
    {
        return typeBit;
    }

    public void setTypeBit(boolean typeBit)
    {
        this.typeBit = typeBit;
    }

    public boolean hasLengthBit()
    {
        return lengthBit;
    }

    public void setLengthBit(boolean lengthBit)
    {
        this.lengthBit = lengthBit;
    }

    public boolean hasSequenceBit()
    {
        return sequenceBit;
    }

    public void setSequenceBit(boolean sequenceBit)
    {
        this.sequenceBit = sequenceBit;
    }

    public boolean hasOffsetBit()
    {
        return offsetBit;
    }

    public void setOffsetBit(boolean offsetBit)
    {
        this.offsetBit = offsetBit;
    }

    public boolean hasPriorityBit()
    {
        return priorityBit;
    }

    public void setPriorityBit(boolean priorityBit)
    {
        this.priorityBit = priorityBit;
    }

    public byte getVersion()
    {
        return version;
    }

    public void setVersion(byte version)
    {
        this.version = version;
    }

    public short getLength()
    {
        return length;
    }

    public void setLength(short length)
    {
        this.length = length;
    }

    public short getTunnelId()
    {
        return tunnelId;
    }

    public void setTunnelId(short tunnelId)
    {
        this.tunnelId = tunnelId;
    }

    public short getSessionId()
    {
        return sessionId;
    }

    public void setSessionId(short sessionId)
    {
        this.sessionId = sessionId;
    }

    public short getNs()
    {
        return ns;
    }

    public void setNs(short ns)
    {
        this.ns = ns;
    }

    public short getNr()
    {
        return nr;
    }

    public void setNr(short nr)
    {
        this.nr = nr;
    }

}
