/*
 * ISAKMP proposal payload. After the 4-byte header come the proposal number, the protocol id, the
 * SPI size and the transform count, then the SPI bytes and the nested transforms. Parsing walks
 * the transforms one after another with Proposal2, stepping forward by each one's own declared
 * length. updateLength rebuilds the length and the count from the transform list, and
 * setTransforms calls it, so transforms must hold correct lengths before they are added.
 */
package ike.payloads;

import com.elviro.common.ByteUtil;
import vpn.ipsec.IkeConstants;

import java.util.ArrayList;
import java.util.List;

public class SaProposal extends BasePayload
{
    private byte                        proposalNumber;

    private byte                        protocolId;

    // Spi Size
    // Number of Transforms
    private byte                        spiSize, transformCount;
    private byte[]                      spi;

    // Transforms
    private List<Proposal2> transforms = new ArrayList<Proposal2>();

    public SaProposal(byte[] bytes, int offset, int length)
    {
        super(bytes, offset, length);
        this.payloadType = IkeConstants.PAYLOAD_PROPOSAL;

        proposalNumber = ByteUtil.readByte(bytes, offset + 4);
        protocolId = ByteUtil.readByte(bytes, offset + 5);
        spiSize = ByteUtil.readByte(bytes, offset + 6);
        transformCount = ByteUtil.readByte(bytes, offset + 7);
        // spiSize is a signed byte. spi stays null when the size is zero or reads as negative, and
        // toBytes then skips it as well.
        if (spiSize > 0)
        {
            spi = ByteUtil.subBytes(bytes, offset + 8, spiSize);
        }
        // Offsets are relative to offset. For example, spiSize 4 puts the first transform at
        // offset + 12.
        int currentOffset = 8 + spiSize;
        for (int i = 0; i < transformCount; i++)
        {
            logger.isDebugEnabled();
            // Parsing stops when the length argument runs out, so the list can end up shorter than
            // transformCount.
            if (length - currentOffset <= 0)
            {
                logger.error("Parse ISAKMP Proposal payload error.");
                break;
            }
            Proposal2 tp = new Proposal2(bytes, offset + currentOffset, length - currentOffset);
            // The offset advances by the transform's declared header length, not by how many bytes
            // its parser actually read.
            currentOffset += tp.payloadLength;
            ((List) transforms).add(tp);
        }
    }

    @Override
    public void updateLength()
    {
        // For example, spiSize 4 and two 28-byte transforms give 8 + 4 + 56 = 68. transformCount
        // is also reset to match the list size.
        int currentLen = 8 + spiSize;
        for (Proposal2 s : (List<Proposal2>) (List) transforms)
        {
            currentLen += s.getPayloadLength();
        }
        payloadLength = (short) currentLen;
        transformCount = (byte) transforms.size();
    }

    @Override
    public byte[] toBytes()
    {
        byte[] bytes = super.toBytes();
        bytes = ByteUtil.appendByte(bytes, proposalNumber);
        bytes = ByteUtil.appendByte(bytes, protocolId);
        bytes = ByteUtil.appendByte(bytes, spiSize);
        bytes = ByteUtil.appendByte(bytes, transformCount);
        if (spiSize > 0)
        {
            bytes = ByteUtil.concat(bytes, spi);
        }
        for (Proposal2 s : (List<Proposal2>) (List) transforms)
        {
            bytes = ByteUtil.concat(bytes, s.toBytes());
        }
        // A length mismatch is only logged, and the bytes are returned anyway.
        if (bytes.length != this.getPayloadLength())
        {
            logger.error("build proposal error.");
            logger.error("Expected length:" + this.getPayloadLength() + "   real length:" + bytes.length);
        }
        return bytes;
    }

    public byte getProposalNumber()
    {
        return proposalNumber;
    }

    public void setProposalNumber(byte proposalNumber)
    {
        this.proposalNumber = proposalNumber;
    }

    public byte getProtocolId()
    {
        return protocolId;
    }

    public void setProtocolId(byte protocolId)
    {
        this.protocolId = protocolId;
    }

    public byte getSpiSize()
    {
        return spiSize;
    }

    public void setSpiSize(byte spiSize)
    {
        this.spiSize = spiSize;
    }

    public byte getTransformCount()
    {
        return transformCount;
    }

    /**
     * The transform list is not changed here, and the next updateLength call overwrites this
     * value.
     */
    public void setTransformCount(byte transformCount)
    {
        this.transformCount = transformCount;
    }

    public List<Proposal2> getTransforms()
    {
        return transforms;
    }

    public void setTransforms(List<Proposal2> transforms)
    {
        this.transforms = transforms;
        updateLength();
    }

    public byte[] getSpi()
    {
        return spi;
    }

    /**
     * spiSize is derived from the array, so a null spi throws here. payloadLength is not
     * recomputed until updateLength or setTransforms runs.
     */
    public void setSpi(byte[] spi)
    {
        this.spi = spi;
        this.spiSize = (byte) spi.length;
    }
}
