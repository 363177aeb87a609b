/*
 * Transform payload. After the 8-byte header come fixed 4-byte transform attributes. The parsing
 * constructor splits the body into TransformAttribute objects, and toBytes writes them back in
 * list order. The two match methods walk those attributes against a fixed set of accepted values.
 * matchesIkeProposal also stores the chosen cipher and DH group on the given PeerKey as it goes,
 * so the key can be partly updated even when it returns false.
 */
package ike.payloads;

import com.elviro.common.ByteUtil;
import ike.crypto.PeerKey;
import vpn.ipsec.IkeConstants;

import java.util.ArrayList;
import java.util.List;

public class Proposal2 extends BasePayload
{
    /**
     * The generic 4-byte header plus the transform number, the transform id and a 2-byte reserved
     * field.
     */
    public static final int   HEADER_LENGTH = 8;

    private byte              transformNumber;
    private byte              transformId;
    private short             reserved;
    private List<TransformAttribute> attributes = new ArrayList<TransformAttribute>();

    public Proposal2(byte[] bytes, int offset, int length)
    {
        super(bytes, offset, length);
        this.payloadType = IkeConstants.PAYLOAD_TRANSFORM;
        transformNumber = ByteUtil.readByte(bytes, offset + 4);
        transformId = ByteUtil.readByte(bytes, offset + 5);
        reserved = ByteUtil.readShort(bytes, offset + 6);
        // For example, payloadLength 28 gives attLen 20, and five attributes are read at offset +
        // 8, + 12, ..., + 24. When attLen is zero, negative or not a multiple of 4, no attributes
        // are read, an error is logged and the object keeps an empty list.
        int attLen = payloadLength - Proposal2.HEADER_LENGTH;
        if (attLen > 0 && ((attLen % 4) == 0))
        {
            for (int i = 0; i < (attLen / 4); i++)
            {
                logger.isDebugEnabled();
                // Each attribute is always taken as 4 bytes, whatever its format bit says.
                TransformAttribute ta = new TransformAttribute(bytes, offset + Proposal2.HEADER_LENGTH + (i * 4), 4);
                ((List) attributes).add(ta);
                logger.isDebugEnabled();
            }
        }
        else
        {
            logger.error("Parse IKE Tranform payload error. Verify size error.\n The size of attributes is " + attLen);
        }
    }

    @Override
    public byte[] toBytes()
    {
        byte[] bytes = super.toBytes();
        bytes = ByteUtil.appendByte(bytes, transformNumber);
        bytes = ByteUtil.appendByte(bytes, transformId);
        bytes = ByteUtil.appendShort(bytes, reserved);
        for (TransformAttribute attributeId : (List<TransformAttribute>) (List) attributes)
        {
            bytes = ByteUtil.concat(bytes, attributeId.toBytes());
        }
        // A length mismatch is only logged. Because updateLength is empty, payloadLength has to be
        // kept right by whoever changes the attributes.
        if (bytes.length != this.getPayloadLength())
        {
            logger.error("build transform error.");
            logger.error("Expected length:" + this.getPayloadLength() + "   real length:" + bytes.length);
        }
        return bytes;
    }

    @Override
    public void updateLength()
    {

    }

    /**
     * Returns false at the first attribute whose value is not accepted. Attribute types not listed
     * are ignored, and an empty attribute list returns true. Values written to peerKey before a
     * false return stay there.
     */
    public boolean matchesIkeProposal(PeerKey peerKey)
    {
        for (TransformAttribute a : (List<TransformAttribute>) (List) attributes)
        {
            switch (a.getAttributeType())
            {
            case IkeConstants.OAKLEY_ATTR_ENCRYPTION_ALGORITHM:
                // AES-CBC and 3DES-CBC are both accepted and recorded. If there are several
                // encryption attributes, the last accepted one is the one that stays on peerKey.
                if (a.getValue() == IkeConstants.OAKLEY_AES_CBC)
                {
                    peerKey.setCryptionType(IkeConstants.OAKLEY_AES_CBC);
                }
                else if (a.getValue() == IkeConstants.OAKLEY_3DES_CBC)
                {
                    peerKey.setCryptionType(IkeConstants.OAKLEY_3DES_CBC);
                }
                else
                {
                    return false;
                }
                break;
            case IkeConstants.OAKLEY_ATTR_HASH_ALGORITHM:
                if (a.getValue() == IkeConstants.OAKLEY_SHA)
                {
                    // supported value
                }
                else
                {
                    return false;
                }
                break;
            case IkeConstants.OAKLEY_ATTR_AUTHENTICATION_METHOD:
                if (a.getValue() == IkeConstants.OAKLEY_PRE_SHARED_KEY)
                {
                    // supported value
                }
                else
                {
                    return false;
                }
                break;
            case IkeConstants.OAKLEY_ATTR_GROUP_DESCRIPTION:
                // MODP1024 is the only group that lets matching carry on past this attribute.
                if (a.getValue() == IkeConstants.OAKLEY_GROUP_MODP1024)
                {
                    peerKey.setDhGroup(IkeConstants.OAKLEY_GROUP_MODP1024);
                }
                else if (a.getValue() == IkeConstants.OAKLEY_GROUP_MODP2048)
                {
                    peerKey.setDhGroup(IkeConstants.OAKLEY_GROUP_MODP2048);
                    return false;
                }
                else
                {
                    return false;
                }
                break;
            case IkeConstants.OAKLEY_ATTR_KEY_LENGTH:
                // Only a key length of exactly 256 is accepted.
                if (a.getValue() == 256)
                {
                    // supported value
                }
                else
                {
                    return false;
                }
                break;
            default:
                break;
            }
        }
        return true;
    }

    /**
     * When the session's is_aes100 flag is set, this returns true without looking at anything.
     * Otherwise the transform id must be ESP_AES and every listed attribute must pass. Unlike
     * matchesIkeProposal, it writes nothing to peerKey.
     */
    public boolean matchesAesProposal(PeerKey peerKey)
    {
        if(peerKey.getIkeSession().is_aes100())
        {
            return true;
        }
        if (this.getTransformId() != IkeConstants.ESP_AES)
        {
            return false;
        }
        for (TransformAttribute a : (List<TransformAttribute>) (List) attributes)
        {
            switch (a.getAttributeType())
            {
            case IkeConstants.ATTR_SA_LIFE_TYPE:
                if (a.getValue() == IkeConstants.LIFE_TYPE_SECONDS)
                {
                    // supported value
                }
                else
                {
                    return false;
                }
                break;
            case IkeConstants.ATTR_SA_LIFE_DURATION:
                // For example, 28800 passes and 1800 fails. Because the value is a signed short,
                // durations above 32767 read as negative and fail.
                if (a.getValue() >= 3600)
                {
                    // supported value
                }
                else
                {
                    return false;
                }
                break;
            case IkeConstants.ATTR_ENCAPSULATION_MODE:
                // Only the value 4 is accepted for encapsulation mode.
                if (a.getValue() == 4)
                {
                    // supported value
                }
                else
                {
                    return false;
                }
                break;
            case IkeConstants.ATTR_AUTH_ALGORITHM:
                if (a.getValue() == IkeConstants.AUTH_HMAC_SHA)
                {
                    // supported value
                }
                else
                {
                    return false;
                }
                break;
            case IkeConstants.ATTR_KEY_LENGTH:
                if (a.getValue() == 256)
                {
                    // supported value
                }
                else
                {
                    return false;
                }
                break;
            default:
                break;
            }
        }
        return true;
    }

    public byte getTransformNumber()
    {
        return transformNumber;
    }

    public void setTransformNumber(byte transformNumber)
    {
        this.transformNumber = transformNumber;
    }

    public byte getTransformId()
    {
        return transformId;
    }

    public void setTransformId(byte transformId)
    {
        this.transformId = transformId;
    }

    public List<TransformAttribute> getAttributes()
    {
        return attributes;
    }

    /**
     * Swaps in the list without touching payloadLength, so the header length must be set
     * separately.
     */
    public void setAttributes(List<TransformAttribute> attributes)
    {
        this.attributes = attributes;
    }

}
