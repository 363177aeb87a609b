/*
 * Parses and builds ISAKMP messages. The constructor reads the fixed 28-byte header and looks up
 * the IkeSa by initiator cookie. It then walks the chain of payloads, decrypting them first
 * through the SA's peer key when the encrypted flag is set. Parsed payloads sit in a mutable list
 * that callers edit and then serialize with toBytes, which recomputes the header length from the
 * payloads. computeHmac and encryptPacket use the same peer key to hash the payloads with
 * HMAC-SHA1, and encryptPacket also encrypts them and collapses them into one raw payload.
 */
package ike.crypto;

import com.elviro.common.ByteUtil;

import ike.payloads.BasePayload;
import ike.payloads.DeletePayload;
import ike.payloads.HashKey;
import ike.payloads.HashPayload;
import ike.payloads.IdPayload;
import ike.payloads.KeyExchangePayload;
import ike.payloads.ModeConfigPayload;
import ike.payloads.NoncePayload;
import ike.payloads.NotifyPayload;
import ike.payloads.Proposal2;
import ike.payloads.RawPayload;
import ike.payloads.SecurityAssociationPayload;
import ike.payloads.VendorIdPayload;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import app.log.LogConfig;

import org.apache.log4j.Logger;

import vpn.ipsec.EspDatagram;
import vpn.ipsec.IkeConstants;


/**
 * Instances are mutable and not synchronized; payloads stays null when construction bails out
 * early, so only findPayload and toString may be called safely on such an instance.
 */
public class IsakmpPacket {
    private static Logger log = LogConfig.getLogger(IsakmpPacket.class);

    /**
     * Header layout read by the constructor: 8-byte initiator cookie, 8-byte responder cookie,
     * four single bytes (next payload, version, exchange type, flags), 4-byte message id and
     * 4-byte length, so 8+8+4+4+4 = 28.
     */
    public static final int HEADER_LENGTH = 28;

    /**
     * SA found at construction by cookie and message id; quick-mode parsing may swap it for a
     * registered clone.
     */
    private IkeSa isa;
    private byte[] initCookie;
    private byte[] respCookie;
    /**
     * Type of the first payload; each parsed payload names the type of the one after it.
     */
    private byte nextPayload;

    private byte version;
    private byte majorVersion;
    private byte minorVersion;
    private byte exchangeType;

    /**
     * Raw flag byte; the booleans below are derived from it only at parse time, and
     * buildHeaderBytes writes this byte, so setAuth does not change serialized output.
     */
    private byte flags;
    private boolean encrypted = false;
    private boolean commitFlag = false;
    private boolean authFlag = false;


    private int messageId;
    /**
     * Holds the wire value until updateTotalLength recomputes it from the payloads.
     */
    private int totalLength;

    private List<BasePayload> payloads;

    // Payload bytes being parsed; decrypted when the packet is encrypted
    private byte[] payloadData;

    /**
     * Passing false means an encrypted packet's payloads are decrypted during parsing.
     */
    public IsakmpPacket(byte[] data, int offset, int length) {
        this(data, offset, length, false);
    }

    /**
     * Expects data to hold at least HEADER_LENGTH bytes from offset; length covers header plus
     * payloads. payloadDecrypted true skips decryption even when the encrypted flag is set.
     */
    public IsakmpPacket(byte[] data, int offset, int length, boolean payloadDecrypted) {
        initCookie = ByteUtil.subBytes(data, offset, 8);
        respCookie = ByteUtil.subBytes(data, offset + 8, 8);
        nextPayload = ByteUtil.readByte(data, offset + 16);
        version = ByteUtil.readByte(data, offset + 17);

        majorVersion = 1;
        minorVersion = 0;

        exchangeType = ByteUtil.readByte(data, offset + 18);
        flags = ByteUtil.readByte(data, offset + 19);
        // Example: flags 0x05 gives encrypted and auth true, commit false.
        encrypted = (flags & 0x01) == 0x01;
        commitFlag = (flags >> 1 & 0x01) == 0x01;
        authFlag = (flags >> 2 & 0x01) == 0x01;

        messageId = ByteUtil.readInt(data, offset + 20);
        totalLength = ByteUtil.readInt(data, offset + 24);

        // First tries the SA bound to this cookie and message id (stored as client id), then falls
        // back to any SA for the cookie alone.
        isa = IkeSa.findByClientIdAndSpi(getInitCookie(), getMessageId());
        if (isa == null) {
            isa = IkeSa.findByInitiatorSpi(getInitCookie());
        }
        // 完全随机的包，忽略
        if (isa == null && encrypted) {
            log.warn("Recieved unexpected IKE package(Encrypted:" + encrypted + "). The initcookie: 0x" + ByteUtil.toHex(initCookie, ""));
            // Leaves payloads null, so later methods that iterate it will fail.
            return;
        }

        this.payloads = new ArrayList<BasePayload>();
        // Payload bytes start right after the header and span length minus 28; decryption happens
        // only when the flag is set and the caller did not say the bytes are already plain.
        parsePayload(nextPayload, data, offset + HEADER_LENGTH, length - HEADER_LENGTH, encrypted && ! payloadDecrypted);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("initCookie: 0x" + ByteUtil.toHex(initCookie, ""));
        sb.append("\n");
        sb.append("respCookie: 0x" + ByteUtil.toHex(respCookie, ""));
        sb.append("\n");
        sb.append("nextPayload: " + IkeConstants.describePayloadType(nextPayload));
        sb.append("\n");
        sb.append("version: " + version);
        sb.append("\n");
        sb.append("exchangeType: " + IkeConstants.describeExchangeType(exchangeType));
        sb.append("\n");
        sb.append("encrypted: " + encrypted);
        sb.append("    ");
        sb.append("cbit: " + commitFlag);
        sb.append("    ");
        sb.append("auth: " + authFlag);
        sb.append("\n");
        sb.append("messageID: " + messageId + " / " + ByteUtil.intToHex(messageId));
        sb.append("\n");
        sb.append("totalLength: " + totalLength);
        sb.append("\n");

        if (payloads != null) {
            for (BasePayload p : (List<BasePayload>) (List) payloads) {
                sb.append(p);
                sb.append("\n");
            }
        }

        return sb.toString();
    }

    /**
     * Walks every HashKey payload: one whose next payload is another NAT-D gets hashWithA's nonce,
     * any other gets hashWithB's. With two chained NAT-D payloads, the first gets A and the last
     * gets B.
     */
    public void applyKeyHashes(HashKey hashWithA, HashKey hashWithB) {
        HashKey hk;
        for (BasePayload p : (List<BasePayload>) (List) payloads) {
            if (p instanceof HashKey) {
                hk = (HashKey) p;
                if (hk.getNextPayload() == IkeConstants.PAYLOAD_NAT_D) {
                    hk.setNonce(hashWithA.getNonce());
                } else {
                    hk.setNonce(hashWithB.getNonce());
                }
            }
        }
    }

    /**
     * Continuation step for chained payloads; never decrypts, because the buffer it is handed is
     * already plain.
     */
    private void parsePayloads(byte payloadType, byte[] data, int offset, int remain) {
        parsePayload(payloadType, data, offset, remain, false);
    }

    /**
     * Parses one payload at offset, appends it, then recurses on the next type in the chain until
     * NONE, a zero remainder, a bad length or an error. Only the first call may decrypt; later
     * calls reuse payloadData.
     */
    private void parsePayload(byte payloadType, byte[] data, int offset, int remain, boolean encrypted) {
        BasePayload p = null;
        if (payloadType == IkeConstants.PAYLOAD_NONE) {
            return;
        }

        if (log.isDebugEnabled())
            log.debug("Ready to parse payload type:" + IkeConstants.describePayloadType(payloadType));

        // Encrypted packets with an unknown SA never reach here, because the constructor returns
        // first; the decryption IV depends on the exchange type.
        if (encrypted) {
            if (exchangeType == IkeConstants.EXCHANGE_QUICK_MODE) {
                // 没有握手信息，是乱入的包，直接忽略
                if (isa.getPeerKey() == null)
                    return;

                // An SA whose IV is already set is reused only for the same message id; a
                // different id means a new quick-mode exchange.
                if (isa.getPeerKey().isIvInitialized()) {
                    // 此处说明，有可能是老包的乱入
                    // 看看是不是有messageId改变
                    if (isa.getClientId() != messageId) {
                        log.info("Old Messgae id: " + isa.getClientId());
                        log.info("New Messgae id: " + messageId);
                        // Cloning keeps the old SA's client id and IV intact while the clone is
                        // registered and used for the new message id.
                        isa = (IkeSa) isa.clone();
                        isa.setClientId(messageId);
                        IkeSa.register(isa);
                        // 重新计算IV值
                        isa.getPeerKey().setIvInitialized(false);
                        // Clearing the initialized flag before computeIv2 makes the IV be derived
                        // afresh from the new message id.
                        isa.getPeerKey().computeIv2(messageId);
                        log.info("Update ISA for client: " + isa.getPeerAddress());
                    }
                } else {
                    // First quick-mode packet on this SA: bind the message id and derive its IV.
                    isa.setClientId(messageId);
                    isa.getPeerKey().computeIv2(messageId);
                }
            }

            // 和初始化交涉包使用特殊IV的处理
            if (exchangeType == IkeConstants.EXCHANGE_INFORMATIONAL) {
                // Null checks come before any peer key use, because informational messages may
                // arrive without a finished handshake.
                if (isa == null)
                    return;

                if (isa.getPeerKey() == null)
                    return;

                // Informational messages get a per-message-id IV, decrypted with the key material
                // directly rather than the running decrypt state.
                byte[] specItv = isa.getPeerKey().computeIvForIndex(messageId);
                payloadData = isa.getPeerKey().decryptWithIv(true, isa.getPeerKey().getKeyMaterial(), specItv, data, offset, remain);
            } else {
                // Every other exchange type uses the peer key's own decrypt and IV state.
                payloadData = isa.getPeerKey().decrypt(data, offset, remain);
            }

            // The decrypted bytes are a fresh buffer, so offsets restart at zero and cover its
            // full length.
            offset = 0;
            remain = payloadData.length;
        } else {
            // Plain packets alias the input array, so offsets stay relative to data.
            payloadData = data;
        }

        // Any exception from a payload constructor leaves p null, keeping payloads parsed so far
        // and dropping the rest.
        try {
            switch (payloadType) {
                case IkeConstants.PAYLOAD_NONE:
                    break;
                case IkeConstants.PAYLOAD_SECURITY_ASSOCIATION:
                    p = new SecurityAssociationPayload(payloadData, offset, remain);
                    ((List) payloads).add(p);
                    break;
                case IkeConstants.PAYLOAD_KEY_EXCHANGE:
                    p = new KeyExchangePayload(payloadData, offset, remain);
                    ((List) payloads).add(p);
                    break;
                case IkeConstants.PAYLOAD_IDENTIFICATION:
                    p = new IdPayload(payloadData, offset, remain);
                    ((List) payloads).add(p);
                    break;
                case IkeConstants.PAYLOAD_HASH:
                    p = new HashPayload(payloadData, offset, remain);
                    ((List) payloads).add(p);
                    break;
                case IkeConstants.PAYLOAD_NONCE:
                    p = new NoncePayload(payloadData, offset, remain);
                    ((List) payloads).add(p);
                    break;
                case IkeConstants.PAYLOAD_NOTIFICATION:
                    p = new NotifyPayload(payloadData, offset, remain);
                    ((List) payloads).add(p);
                    break;
                case IkeConstants.PAYLOAD_DELETE:
                    p = new DeletePayload(payloadData, offset, remain);
                    ((List) payloads).add(p);
                    break;
                case IkeConstants.PAYLOAD_VENDOR_ID:
                    p = new VendorIdPayload(payloadData, offset, remain);
                    ((List) payloads).add(p);
                    break;
                case IkeConstants.PAYLOAD_NAT_D:
                    p = new HashKey(payloadData, offset, remain);
                    ((List) payloads).add(p);
                    break;
                case IkeConstants.PAYLOAD_NAT_OA:
                    p = new ModeConfigPayload(payloadData, offset, remain);
                    ((List) payloads).add(p);
                    break;
                // Unknown types also leave p null, so the remainder of the chain is not parsed.
                default:
                    log.warn("Unknown payload type:" + payloadType);
            }
        } catch (Exception ex) {
            // 出现错误，mal-formatted, 抛弃本次数据
            if (isa != null)
                log.warn("Got mal-formatted package from :" + isa.getPeerAddress() + "  The error:" + ex.getMessage());

            if (log.isDebugEnabled()) {
                log.error(ex, ex);
                log.debug("current data: " + ByteUtil.toHex(payloadData));
                log.debug("offset: " + offset + " length: " + remain);
                log.debug("ISAKMPPacket: \n" + this);
            }
        }

        if (p == null)
            return;

        int payloadLength = p.getLength();
        // A zero length would recurse on the same offset forever, and a length beyond remain would
        // read past the payload area, so either one stops parsing.
        if (payloadLength <= 0 || payloadLength > remain) {
            log.warn("Invalid payload length: " + payloadLength + " remaining: " + remain);
            return;
        }

        // Example: remain 100 and a 40-byte payload leave 60, and the next payload is read at
        // offset+40; a remainder of 0 ends parsing even if the next type is not NONE.
        remain = remain - payloadLength;
        if (remain == 0)
            return;

        // Uses this.payloadData so recursion keeps reading the decrypted buffer.
        parsePayloads(p.getNextPayload(), this.payloadData, offset + p.getLength(), remain);
    }

    /**
     * Refreshes each payload's own length first, then sums them with the header: e.g. 28 + 52-byte
     * SA + 24-byte nonce = 104.
     */
    public void updateTotalLength() {
        int result = HEADER_LENGTH;
        for (BasePayload p : (List<BasePayload>) (List) payloads) {
            p.updateLength();
            result += p.getLength();
        }

        totalLength = (short) result;
    }

    public void removePayload(BasePayload p) {
        this.payloads.remove(p);
    }

    public void clearPayloads() {
        this.payloads.clear();
    }

    public void addPayload(BasePayload payload) {
        ((List) this.payloads).add(payload);
    }

    /**
     * Field order mirrors the constructor's read offsets; updateTotalLength runs first so the
     * length field matches the current payload list.
     */
    private byte[] buildHeaderBytes() {
        updateTotalLength();

        byte[] rv = ByteUtil.concat(initCookie, respCookie);
        rv = ByteUtil.appendByte(rv, nextPayload);
        rv = ByteUtil.appendByte(rv, version);
        rv = ByteUtil.appendByte(rv, exchangeType);
        rv = ByteUtil.appendByte(rv, flags);
        rv = ByteUtil.appendInt(rv, messageId);
        rv = ByteUtil.appendInt(rv, totalLength);

        return rv;
    }

    /**
     * Header followed by each payload's bytes in list order.
     */
    public byte[] toBytes() {
        byte[] rv = buildHeaderBytes();
        for (BasePayload p : (List<BasePayload>) (List) payloads) {
            rv = ByteUtil.concat(rv, p.toBytes());
        }

        // A mismatch is only logged; the bytes are still returned.
        if (rv.length != getTotalLength()) {
            log.error("build ISAKMP packet error.");
            log.error("Expected length:" + getTotalLength() + "   real length:" + rv.length);
        }
        return rv;
    }

    /**
     * Serializes and parses again with payloadDecrypted true, so an encrypted flag does not
     * trigger a second decryption; the SA lookup still runs.
     */
    public IsakmpPacket reparse() {
        byte[] bytes = toBytes();
        return new IsakmpPacket(bytes, 0, bytes.length, true);
    }

    public boolean matchKeyPayload(PeerKey selectedKE) {
        return findMatchingPayload(true, selectedKE);
    }

    public boolean verifyPayload(PeerKey selectedKE) {
        return findMatchingPayload(false, selectedKE);
    }

    /**
     * Requires an SA payload with a selected proposal. It picks the first transform, in list
     * order, that matches option via the IKE check (matchEncryption true) or the AES check, and
     * returns false if none matches.
     */
    public boolean findMatchingPayload(boolean matchEncryption, PeerKey option) {
        SecurityAssociationPayload payload = getSaPayload();
        List<Proposal2> transforms = payload.getSelectedProposal().getTransforms();

        Proposal2 matchProposal = null;
        for (Proposal2 p : transforms) {
            if (matchEncryption) {
                if (!p.matchesIkeProposal(option))
                    continue;
            } else {
                if (!p.matchesAesProposal(option))
                    continue;
            }

            matchProposal = p;
            break;
        }

        if (matchProposal == null)
            return false;


        // Keep only the matched transform when this side is not the initiator
        if (!isa.isInitiator()) {
            // The matched transform was captured before clearing, so it survives as the only
            // entry.
            transforms.clear();

            // As the sole transform it must end the chain and be numbered 1.
            matchProposal.setNextPayload(IkeConstants.PAYLOAD_NONE);
            matchProposal.setTransformNumber((byte) 1);
            transforms.add(matchProposal);
            payload.getSelectedProposal().setTransforms(transforms);
        }
        // Runs for both roles so the SA payload length reflects any edit to the transform list.
        payload.updateLength();

        return true;
    }

    /*
          * Helper methods to access payloads
          */
    public <T extends BasePayload> T getPayload(Class<T> type) {
        // Matches by Java class via isInstance, so subclasses match too, and only the first hit is
        // returned; findPayload matches by type byte instead.
        for (BasePayload p : payloads) {
            if (type.isInstance(p))
                return type.cast(p);
        }

        return null;
    }
    /**
     * Typed accessors return the first payload with that type byte, or null; the cast relies on
     * the parser's mapping of type to class.
     */
    public SecurityAssociationPayload getSaPayload() {
        return (SecurityAssociationPayload) findPayload(IkeConstants.PAYLOAD_SECURITY_ASSOCIATION);
    }

    public KeyExchangePayload getKeyExchangePayload() {
        return (KeyExchangePayload) findPayload(IkeConstants.PAYLOAD_KEY_EXCHANGE);
    }

    public NoncePayload getNoncePayload() {
        return (NoncePayload) findPayload(IkeConstants.PAYLOAD_NONCE);
    }

    public IdPayload getIdPayload() {
        return (IdPayload) findPayload(IkeConstants.PAYLOAD_IDENTIFICATION);
    }

    public HashPayload getHashPayload() {
        return (HashPayload) findPayload(IkeConstants.PAYLOAD_HASH);
    }

    public NotifyPayload getNotifyPayload() {
        return (NotifyPayload) findPayload(IkeConstants.PAYLOAD_NOTIFICATION);
    }

    public DeletePayload getDeletePayload() {
        return (DeletePayload) findPayload(IkeConstants.PAYLOAD_DELETE);
    }

    /**
     * Null-safe on payloads, so it works after the constructor's early return.
     */
    public BasePayload findPayload(byte id) {
        if (payloads == null)
            return null;

        for (BasePayload p : (List<BasePayload>) (List) payloads) {
            if (p.getPayloadType() == id)
                return p;
        }

        return null;
    }


    public byte[] getInitCookie() {
        return initCookie;
    }

    /**
     * Reads the 8 cookie bytes as one long through ByteUtil.readLong.
     */
    public long getInitCookieValue() {
        return ByteUtil.readLong(initCookie, 0);
    }

    public void setInitCookie(byte[] initCookie) {
        this.initCookie = initCookie;
    }

    public byte[] getRespCookie() {
        return respCookie;
    }

    public void setRespCookie(byte[] respCookie) {
        this.respCookie = respCookie;
    }

    public byte getNextPayload() {
        return nextPayload;
    }

    public void setNextPayload(byte nextPayload) {
        this.nextPayload = nextPayload;
    }

    public byte getVersion() {
        return version;
    }

    public void setVersion(byte version) {
        this.version = version;
    }

    public byte getExchangeType() {
        return exchangeType;
    }

    public void setExchangeType(byte exchangeType) {
        this.exchangeType = exchangeType;
    }

    public byte getFlags() {
        return flags;
    }

    public void setFlags(byte flags) {
        this.flags = flags;
    }

    public boolean isAuth() {
        return authFlag;
    }

    public void setAuth(boolean auth) {
        this.authFlag = auth;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public int getTotalLength() {
        return totalLength;
    }

    public void setTotalLength(int totalLength) {
        this.totalLength = totalLength;
    }

    public List<BasePayload> getPayloads() {
        return payloads;
    }

    public void setPayloads(List<BasePayload> payloads) {
        this.payloads = payloads;
    }

    public IkeSa getIsa() {
        return isa;
    }

    public void setIsa(IkeSa isa) {
        this.isa = isa;
    }

    /**
     * HMAC-SHA1 keyed with the peer key's getSkeyIdA value, taken over the message id bytes
     * followed by every non-hash payload in list order; returns null if anything throws.
     */
    public byte[] computeHmac() {
        byte[] hash = null;

        try {
            SecretKey hashKey = new SecretKeySpec(isa.getPeerKey().getSkeyIdA(), "HmacSHA1");
            Mac m = Mac.getInstance(hashKey.getAlgorithm());
            m.init(hashKey);

            // The message id must go in before the payload bytes; the order is part of the hash
            // input.
            m.update(ByteUtil.toBytes(getMessageId()));
            if (log.isDebugEnabled())
                log.debug("MessageID: " + ByteUtil.toHex(ByteUtil.toBytes(getMessageId())));

            if (log.isDebugEnabled()) {
                int rest = 0;
                for (BasePayload bp : (List<BasePayload>) (List) payloads) {
                    rest += bp.getLength();
                }
                log.debug("rest data0: " + ByteUtil.toHex(ByteUtil.subBytes(payloadData, getHashPayload().getLength(), rest - getHashPayload().getLength())));
                log.debug("rest data1: " + ByteUtil.toHex(collectHashInput()));
            }
            m.update(collectHashInput());
            hash = m.doFinal();

            if (log.isDebugEnabled()) {
                log.debug("expected hash1: " + ByteUtil.toHex(hash));
                log.debug("real hash1: " + ByteUtil.toHex(getHashPayload().getNonce()));
            }

        } catch (Exception ex) {
            log.error(ex, ex);
        }

        return hash;
    }

    /**
     * Includes the hash payload, unlike collectHashInput; used for the bytes that get encrypted.
     */
    private byte[] collectPayloadBytes() {
        byte[] rest = new byte[0];
        for (BasePayload bp : (List<BasePayload>) (List) payloads) {
            rest = ByteUtil.concat(rest, bp.toBytes());
        }
        return rest;
    }

    /**
     * Serializes all payloads except HASH ones, because the hash payload cannot cover itself.
     */
    private byte[] collectHashInput() {
        byte[] rest = new byte[0];
        for (BasePayload bp : (List<BasePayload>) (List) payloads) {
            if (bp.getPayloadType() == IkeConstants.PAYLOAD_HASH)
                continue;

            rest = ByteUtil.concat(rest, bp.toBytes());
        }
        return rest;
    }

    /**
     * Hashes, encrypts and serializes an outbound message, returning the SPI buffer plus the
     * packet, or null on any exception. Needs SA, nonce and hash payloads; afterwards the packet
     * holds only one raw payload.
     */
    public byte[] encryptPacket() {
        byte[] rv = null;

        try {
            SecretKey hashKey = new SecretKeySpec(isa.getPeerKey().getSkeyIdA(), "HmacSHA1");
            Mac m = Mac.getInstance(hashKey.getAlgorithm());
            m.init(hashKey);

            m.update(ByteUtil.toBytes(getMessageId()));

            if (log.isDebugEnabled())
                log.debug("MessageID: " + ByteUtil.toHex(ByteUtil.toBytes(getMessageId())));

            // The MAC takes the nonce value present before replacement; the payload bytes hashed
            // below already carry the replaced nonce and SPI, so reordering these steps changes
            // the hash.
            m.update(getNoncePayload().getNonce());

            // Replace with real nonce
            getNoncePayload().setNonce(isa.getPeerKey().getQuickModeNonce());
            // The SPI is set before collectHashInput so the hash covers it.
            getSaPayload().getSelectedProposal().setSpi(isa.getInitiatorTag());


            m.update(collectHashInput());
            byte[] hash = m.doFinal();

            // The hash goes in before encryption, so the encrypted body includes it.
            getHashPayload().setNonce(hash);

            // 开始加密
            byte[] rest = isa.getPeerKey().encrypt(collectPayloadBytes());

            // 相当于清除所有payload，然后插入一个Raw的
            RawPayload rp = new RawPayload(rest, 0, rest.length);
            // Replacing the payloads with one raw payload makes toBytes emit header plus
            // ciphertext with a recomputed total length.
            clearPayloads();
            addPayload(rp);

            byte[] packet = toBytes();
            // The packet is prefixed with EspDatagram.SPI_BUFFER.
            rv = ByteUtil.concat(EspDatagram.SPI_BUFFER, packet);
        } catch (Exception ex) {
            log.error(ex, ex);
        }

        return rv;
    }
}
