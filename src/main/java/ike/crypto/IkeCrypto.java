package ike.crypto;

import ike.payloads.BasePayload;
import ike.payloads.DeletePayload;
import ike.payloads.HashPayload;
import ike.payloads.IdPayload;
import ike.payloads.KeyExchangePayload;
import ike.payloads.NoncePayload;
import ike.payloads.RawPayload;
import ike.payloads.SaProposal;
import ike.payloads.SecurityAssociationPayload;
import ike.payloads.VendorIdPayload;
import ixsano.PacketChannel;
import ixsano.UdpEndpoint;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Collections;

import app.l2tp.L2tpServer;
import app.log.LogConfig;

import com.elviro.common.AppConfig;
import com.elviro.common.ByteUtil;

import org.apache.log4j.Logger;

import vpn.esp.TunnelPacket;
import vpn.ipsec.EspDatagram;
import vpn.ipsec.IkeConstants;
import vpn.ipsec.L2tpReplySender;

/**
 * The IKEv1 responder of the L2TP/IPsec service (RFC 2409 main mode and quick
 * mode with the pre-shared key, NAT-T RFC 3947): ISAKMP on UDP 500 and 4500,
 * ESP in UDP on 4500 decrypted into the L2TP server, whose replies
 * L2tpReplySender encrypts back.
 */
public class IkeCrypto
{
    private static Logger log = LogConfig.getLogger(IkeCrypto.class);

    public static final int IKE_PORT = 500;
    public static final int NAT_T_PORT = 4500;
    private static final int NONCE_LENGTH = 32;

    public static void initialize()
    {
        try
        {
            // L2tpReplySender reads the L2TP transport, which start() creates
            L2tpServer.getInstance().start();
            Thread dispatcher = new Thread("L2TP dispatcher") {
                public void run()
                {
                    while (true)
                    {
                        try
                        {
                            L2tpServer.getInstance().pollAndDispatch();
                        }
                        catch (Exception e)
                        {
                            // The error is logged and the loop goes on, so one bad packet cannot
                            // end the dispatcher.
                            log.error(e, e);
                        }
                    }
                }
            };
            // As a daemon thread it does not keep the JVM alive.
            dispatcher.setDaemon(true);
            dispatcher.start();

            PacketChannel ike = new UdpEndpoint(IKE_PORT);
            PacketChannel natT = new UdpEndpoint(NAT_T_PORT);
            // Replies are sent from the 4500 socket, which must be set before start().
            L2tpReplySender.getInstance().setSocket(natT);
            L2tpReplySender.getInstance().start();
            // Port 500 carries only ISAKMP. Port 4500 also carries ESP in UDP.
            startReceiver(ike, false);
            startReceiver(natT, true);
            log.info("IKE responder listening on UDP " + IKE_PORT + " and " + NAT_T_PORT);
        }
        catch (IOException e)
        {
            // A failure here is only logged, and none of the steps after the failing one run.
            log.error(e, e);
        }
    }

    private static void startReceiver(final PacketChannel channel, final boolean natT)
    {
        Thread receiver = new Thread("IKE receiver " + channel.getLocalPort()) {
            public void run()
            {
                // 65536 bytes covers any UDP payload. The array is shared by every receive.
                byte[] buffer = new byte[65536];
                while (true)
                {
                    // A new packet is made on each pass because receive() shrinks the length to
                    // the last datagram.
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try
                    {
                        channel.receive(packet);
                    }
                    catch (IOException e)
                    {
                        log.error(e, e);
                        // A receive error ends this receiver thread for good.
                        return;
                    }
                    // exact size: EspDatagram takes the ICV position from the array length
                    byte[] data = ByteUtil.subBytes(packet.getData(), packet.getOffset(), packet.getLength());
                    try
                    {
                        byte[] reply = handle(natT, data, packet.getAddress(), packet.getPort());
                        if (reply != null)
                            channel.send(new DatagramPacket(reply, reply.length, packet.getAddress(), packet.getPort()));
                    }
                    catch (Exception e)
                    {
                        // Any failure while handling drops just this datagram.
                        log.warn("Dropped datagram from " + packet.getSocketAddress() + ": " + e, e);
                    }
                }
            }
        };
        receiver.setDaemon(true);
        receiver.start();
    }

    /**
     * This is synchronized so that both receivers change SA state one message at a time.
     */
    private static synchronized byte[] handle(boolean natT, byte[] data, InetAddress address, int port)
    {
        IsakmpPacket message;
        if (natT)
        {
            // NAT-keepalive (one 0xff byte) and runts
            if (data.length < 8)
                return null;
            EspDatagram esp = new EspDatagram(new DatagramPacket(data, data.length, address, port));
            if (esp.isEncrypted())
            {
                receiveEsp(esp, address, port);
                return null;
            }
            message = esp.getIkeMessage();
        }
        else
        {
            // On port 500 the whole datagram is the ISAKMP message.
            message = new IsakmpPacket(data, 0, data.length);
        }

        // encrypted, but no SA for its cookie
        if (message.getPayloads() == null)
            return null;

        // Each case returns the reply bytes, or null when nothing is sent.
        switch (message.getExchangeType())
        {
        case IkeConstants.EXCHANGE_MAIN_MODE:
            return mainMode(message, address, port, natT);
        case IkeConstants.EXCHANGE_QUICK_MODE:
            return quickMode(message, address, port);
        case IkeConstants.EXCHANGE_INFORMATIONAL:
            informational(message);
            return null;
        default:
            log.warn("Unsupported IKE exchange type " + message.getExchangeType() + " from " + address);
            return null;
        }
    }

    /**
     * The step is chosen by payloads: an SA payload means MM1, KE with a nonce means MM3, anything
     * else is taken as MM5.
     */
    private static byte[] mainMode(IsakmpPacket message, InetAddress address, int port, boolean natT)
    {
        if (message.getSaPayload() != null)
            return mainModeSa(message, address, port);

        IkeSa isa = message.getIsa();
        // There is no reply for an unknown cookie or for an SA without keying state.
        if (isa == null || isa.getPeerKey() == null)
            return null;
        setPeer(isa, address, port);
        PeerKey pk = isa.getPeerKey();

        KeyExchangePayload ke = message.getKeyExchangePayload();
        NoncePayload nonce = message.getNoncePayload();
        if (ke != null && nonce != null)
        {
            // MM3 -> MM4: KE, Nr and the NAT-D hashes
            pk.initialize();
            // deriveKeys needs the peer's public value, both nonces and the pre-shared key, so all
            // of them are set first.
            pk.setRemotePublicKeyBytes(ke.getNonce());
            pk.setInitiatorNonce(nonce.getNonce());
            pk.setResponderNonce(pk.generateRandomBytes(NONCE_LENGTH));
            pk.setPreSharedKey(AppConfig.getInstance().getPresharedKey());
            pk.deriveKeys();
            // The incoming KE and nonce payloads are reused for the reply, now carrying our
            // values.
            ke.setNonce(pk.getLocalPublicKeyBytes());
            nonce.setNonce(pk.getResponderNonce());
            message.applyKeyHashes(SessionKeyHelper.hashForPeer(isa), SessionKeyHelper.hashForLocal(isa));
            return message.toBytes();
        }

        // MM5 -> MM6: check HASH_I, answer IDir and HASH_R
        IdPayload id = message.getIdPayload();
        HashPayload hash = message.getHashPayload();
        // An MM5 arriving before MM3 derived the keys gets no reply.
        if (pk.getSkeyId() == null)
            return null;
        if (id != null && hash != null)
            isa.setIdInitBytes(ByteUtil.subBytesFrom(id.toBytes(), 4));
        if (id == null || hash == null || !ByteUtil.isEqual(hash.getNonce(), pk.computeHashInitiator()))
        {
            log.warn("IKE authentication failed for " + address + ": wrong pre-shared key?");
            // On failure the IKE SA is dropped, so the peer has to start again with MM1.
            IkeSa.removeSession(isa);
            return null;
        }

        IdPayload idr = new IdPayload(IkeConstants.ID_IPV4_ADDR, AppConfig.getInstance().getLocalAddress());
        // IDir_b is stored before computeHashResponder in the same way.
        isa.setIdRespBytes(ByteUtil.subBytesFrom(idr.toBytes(), 4));
        HashPayload hashR = new HashPayload(pk.computeHashResponder());
        byte[] body = pk.encrypt(ByteUtil.concat(idr.toBytes(), hashR.toBytes()));
        message.clearPayloads();
        message.addPayload(new RawPayload(body, 0, body.length));
        // IDir and HASH_R go out as one encrypted body, and the next-payload field names the first
        // of them.
        message.setNextPayload(IkeConstants.PAYLOAD_IDENTIFICATION);
        log.info("IKE SA established with " + address + ":" + port);

        byte[] bytes = message.toBytes();
        // On port 4500 the reply is prefixed with EspDatagram.SPI_BUFFER so the peer can tell it
        // from ESP.
        return natT ? ByteUtil.concat(EspDatagram.SPI_BUFFER, bytes) : bytes;
    }

    // MM1 -> MM2: new SA, the chosen proposal and our vendor IDs
    private static byte[] mainModeSa(IsakmpPacket message, InetAddress address, int port)
    {
        // a repeated MM1 starts over
        if (message.getIsa() != null)
            IkeSa.removeSession(message.getIsa());

        IkeSa isa = new IkeSa();
        isa.setInitiatorSpi(message.getInitCookie());
        PeerKey pk = new PeerKey(isa);
        // The responder cookie is 8 fresh random bytes.
        isa.setResponderSpi(pk.generateRandomBytes(8));
        setPeer(isa, address, port);
        isa.setPeerKey(pk);
        message.setIsa(isa);

        SecurityAssociationPayload sa = message.getSaPayload();
        // SAi_b before the match trims the transforms
        isa.setSaInitBytes(ByteUtil.subBytesFrom(sa.toBytes(), 4));
        if (!chooseProposal(message, pk, true))
        {
            log.warn("No acceptable IKE proposal from " + address);
            return null;
        }
        // The SA is registered only after a proposal matched, so a refused MM1 leaves nothing
        // behind.
        IkeSa.register(isa);

        message.setRespCookie(isa.getResponderSpi());
        message.clearPayloads();
        // The SA payload now chains to the vendor ID payloads added after it.
        sa.setNextPayload(IkeConstants.PAYLOAD_VENDOR_ID);
        message.addPayload(sa);
        for (BasePayload vendorId : VendorIdPayload.knownVendors())
            message.addPayload(vendorId);
        return message.toBytes();
    }

    private static byte[] quickMode(IsakmpPacket message, InetAddress address, int port)
    {
        IkeSa isa = message.getIsa();
        if (isa == null)
            return null;
        PeerKey pk = isa.getPeerKey();
        HashPayload hash = message.getHashPayload();
        // Quick mode needs the phase 1 SKEYID_a and a HASH payload.
        if (pk == null || pk.getSkeyIdA() == null || hash == null)
            return null;
        setPeer(isa, address, port);

        if (message.getSaPayload() == null)
        {
            // QM3: HASH(3), then the ESP keys of both SPIs
            if (!ByteUtil.isEqual(hash.getNonce(), pk.computeHash3(message.getMessageId(), isa.getNonceInit(), isa.getNonceResp())))
            {
                log.warn("Bad quick mode HASH(3) from " + address);
                return null;
            }
            // ESP keys are derived only after HASH(3) has matched.
            pk.deriveEspKeys(isa.getNonceInit(), isa.getNonceResp());
            log.info("IPsec SA established with " + address + ":" + port + " spi in 0x"
                    + ByteUtil.toHex(isa.getInitiatorTag(), "") + " out 0x" + ByteUtil.toHex(isa.getResponderTag(), ""));
            // QM3 gets no reply.
            return null;
        }

        // QM1 -> QM2
        if (!ByteUtil.isEqual(hash.getNonce(), message.computeHmac()))
        {
            log.warn("Bad quick mode HASH(1) from " + address);
            return null;
        }
        // The proposal is matched only after HASH(1) has passed.
        if (message.getNoncePayload() == null || !chooseProposal(message, pk, false))
        {
            log.warn("No acceptable IPsec proposal from " + address);
            return null;
        }
        isa.setNonceInit(message.getNoncePayload().getNonce());
        // The peer's SPI becomes the outbound tag (responderTag). The inbound tag (initiatorTag)
        // is generated here, as the log above shows.
        isa.setResponderTag(message.getSaPayload().getSelectedProposal().getSpi());
        isa.setInitiatorTag(PeerKey.generateSpi());
        isa.setNonceResp(pk.generateRandomBytes(NONCE_LENGTH));
        pk.setQuickModeNonce(isa.getNonceResp());
        return message.encryptPacket();
    }

    private static void informational(IsakmpPacket message)
    {
        DeletePayload delete = message.getDeletePayload();
        if (delete == null)
            return;
        // an ESP SA by the peer's SPI, else the IKE SA itself
        IkeSa isa = message.getIsa();
        if (delete.getProtocolId() == IkeConstants.PROTO_IPSEC_ESP && delete.getSpiSize() == 4)
            isa = IkeSa.findByResponderTag(ByteUtil.subBytes(delete.getSpiData(), 0, 4));
        if (isa != null)
            IkeSa.removeSession(isa);
    }

    // ESP in UDP: check, decrypt, strip the trailer and the inner UDP header, hand L2TP to the server
    private static void receiveEsp(EspDatagram esp, InetAddress address, int port)
    {
        IkeSa isa = esp.getEspSa();
        // Integrity is checked before anything is decrypted.
        if (isa == null || !esp.verifyIntegrity())
            return;
        byte[] plain = esp.decrypt();
        // The trailer ends with pad length and next header. For example, 60 plain bytes with pad
        // length 2 leave 60 - 2 - 2 = 56 bytes of UDP datagram.
        int udpLength = plain.length - 2 - (plain[plain.length - 2] & 0xff);
        // Next header 17 is UDP, and there must be room for the 8-byte UDP header.
        if (plain[plain.length - 1] != 17 || udpLength < 8)
            return;
        // The peer address is updated only from ESP that verified.
        setPeer(isa, address, port);
        // The inner UDP source port is read unsigned.
        int sourcePort = ByteUtil.readShort(plain, 0) & 0xffff;
        // The L2TP payload is what follows the 8-byte UDP header.
        byte[] l2tp = ByteUtil.subBytes(plain, 8, udpLength - 8);
        L2tpServer.getInstance().getTransport().offer(
                new TunnelPacket<IkeSa>(new DatagramPacket(l2tp, 0, l2tp.length, address, sourcePort), isa));
    }

    // the NAT-D hash and L2tpReplySender use the peer's current address and port
    private static void setPeer(IkeSa isa, InetAddress address, int port)
    {
        isa.setPeerAddress(address);
        // Ports above 32767 are stored negative, so readers must mask with 0xffff.
        isa.setPeerPort((short) port);
    }

    private static boolean chooseProposal(IsakmpPacket message, PeerKey pk, boolean phase1)
    {
        SecurityAssociationPayload sa = message.getSaPayload();
        // Proposals are tried in the peer's order, and the first match wins.
        for (SaProposal proposal : sa.getProposals())
        {
            // The proposal is selected before the match because the match methods read it.
            sa.setSelectedProposal(proposal);
            if (phase1 ? message.matchKeyPayload(pk) : message.verifyPayload(pk))
            {
                // answer with the chosen proposal only
                sa.getProposals().retainAll(Collections.singletonList(proposal));
                // The single remaining proposal is the last one, so it chains to nothing.
                proposal.setNextPayload(IkeConstants.PAYLOAD_NONE);
                // The length is recomputed after trimming the proposals.
                sa.updateLength();
                return true;
            }
        }
        return false;
    }
}
