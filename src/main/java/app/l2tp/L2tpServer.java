/*
 * Runs the server side of L2TP over an ESP channel on UDP port 1701, handling both tunnel control
 * and the PPP session carried inside it. receive() separates control messages (tunnel and call
 * setup, Hello, disconnects) from PPP data (LCP, PAP/CHAP, IPCP, IPv6CP, IPv4) and passes each to
 * a handler, which replies through sendPpp or sendControlMessage and then sendBytes on the shared
 * transport. Per-tunnel state lives in L2tpTunnelContext objects, looked up by tunnel id, IKE SA
 * or destination address. start() must run first: it opens the transport and starts ReceiveThread,
 * which carries IPv4 frames the other way, from the host to clients.
 */
package app.l2tp;

import session.IpSessionRef;

import l2tp.nat.ServiceRegistry;

import com.elviro.common.AppConfig;
import com.elviro.common.ByteUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Random;

import app.log.LogConfig;

import vpn.esp.EspChannel;
import vpn.esp.EspPacketBuilder;
import vpn.esp.TunnelPacket;
import vpn.esp.VirtualEspChannel;

import org.pcap4j.packet.EthernetPacket;
import org.pcap4j.packet.Packet;

import auth.PppFrame2;
import auth.PppPayload;
import auth.PapPacket;
import auth.PppIpcpOption;
import auth.AuthHandler;

import auth2.CredentialStore;

import ppp.option.PppConstants;

import ike.crypto.IkeSa;


import vpn.VpnServer;
import vpn.VpnSession;

import app.admin.util.CommandRunner;

import org.apache.log4j.Logger;

public final class L2tpServer {
    /**
     * Shared by the server and its inner receive thread.
     */
    private static Logger logger = LogConfig.getLogger(L2tpServer.class);
    /**
     * Assigned in the static block below, before the singleton is built.
     */
    private static final int L2TP_PORT;
    /**
     * Builds the bytes of each outgoing control message from the state held in a tunnel context.
     */
    private final ControlMessageBuilder messageBuilder;
    /**
     * Null until start() runs, and sendBytes silently drops any packet while it is still null.
     */
    private EspChannel transport;
    /**
     * Next local tunnel id to hand out. nextTunnelId keeps it within 1..32767.
     */
    private short tunnelIdSeq;
    /**
     * Next local session id, bounded the same way as tunnelIdSeq.
     */
    private short sessionIdSeq;
    private long cookie;
    /**
     * Built once, eagerly, when the class loads.
     */
    private static L2tpServer instance;
    
    static {
        // The singleton is built at class load, so ControlMessageBuilder.getInstance runs then
        // too.
        L2TP_PORT = 1701;
        L2tpServer.instance = new L2tpServer();
    }
    
    /**
     * Each call also invokes L2tpTunnelContext.startHeartbeat before returning the single
     * instance.
     */
    public static L2tpServer getInstance() {
        L2tpTunnelContext.startHeartbeat();
        return L2tpServer.instance;
    }
    
    private L2tpServer() {
        this.messageBuilder = ControlMessageBuilder.getInstance();
    }
    
    /**
     * Synchronized on the server, as sendPpp is, so an incoming packet is never handled while
     * ReceiveThread is sending. Control and data packets are told apart by the header bits at the
     * packet offset. Any exception is logged and swallowed, so one bad packet does not stop the
     * caller's loop.
     */
    public synchronized void receive(final TunnelPacket l2tpPkt) {
        try {
            L2tpTunnelContext l2tpContext = null;
            if (L2tpPacket.isControl(l2tpPkt.getData(), l2tpPkt.getOffset())) {
                final L2tpPacket l2tpMessage = new L2tpPacket(l2tpPkt.getData(), l2tpPkt.getOffset(), l2tpPkt.getLength());
                final L2tpMessageType messageType = l2tpMessage.getMessageType();
                if (L2tpServer.logger.isDebugEnabled()) {
                    L2tpServer.logger.debug(new StringBuilder().append("Got control message:").append(l2tpMessage).toString());
                }
                // Only a Start-Control-Connection-Request may arrive for an unknown tunnel id,
                // because handling it is what creates the context.
                l2tpContext = L2tpTunnelContext.findByTunnelId(l2tpMessage.getTunnelId());
                if (l2tpContext == null && messageType != L2tpMessageType.START_CONTROL_CONNECTION_REQUEST) {
                    L2tpServer.logger.warn(new StringBuilder().append("Can't find L2TP context for client:").append(l2tpPkt.getSocketAddress()).append("\n").append(l2tpContext).toString());
                    return;
                }
                // A message type the parser could not map comes back as null. With a known context
                // it is dropped without a log line.
                if (messageType == null) {
                    return;
                }
                switch (messageType) {
                    case HELLO: {
                        if (L2tpServer.logger.isDebugEnabled()) {
                            L2tpServer.logger.debug("Got Hello, sending ZLB");
                        }
                        // Records Nr as the Hello's Ns plus one, so the ZLB acknowledges the
                        // Hello.
                        l2tpContext = this.prepareTunnelReply(l2tpMessage);
                        this.sendControlMessage(L2tpMessageType.ZLB, l2tpContext);
                        break;
                    }
                    case ZLB: {
                        if (L2tpServer.logger.isDebugEnabled()) {
                            L2tpServer.logger.debug("Got L2TP ZLB control message.");
                            // This break and the one after it both leave the switch, so a ZLB has
                            // no effect beyond the debug log.
                            break;
                        }
                        break;
                    }
                    case CALL_DISCONNECT_NOTIFY: {
                        this.handleCallDisconnect(l2tpMessage);
                        break;
                    }
                    case INCOMING_CALL_REQUEST: {
                        this.handleIncomingCallRequest(l2tpMessage);
                        break;
                    }
                    case INCOMING_CALL_CONNECTED: {
                        this.handleIncomingCallConnected(l2tpMessage);
                        break;
                    }
                    case START_CONTROL_CONNECTION_CONNECTED: {
                        this.ackStartConnected(l2tpMessage);
                        break;
                    }
                    case STOP_CONTROL_CONNECTION_NOTIFICATION: {
                        this.handleStopCcn(l2tpMessage);
                        break;
                    }
                    case START_CONTROL_CONNECTION_REQUEST: {
                        this.startControlConnection(l2tpMessage, l2tpPkt);
                        break;
                    }
                    default: {
                        L2tpServer.logger.warn(new StringBuilder().append("Got L2TP type: ").append(messageType).toString());
                        break;
                    }
                }
            }
            else {
                // With no tunnels registered, a data packet cannot belong to any session and is
                // ignored before parsing.
                if (L2tpTunnelContext.hasNoContexts()) {
                    return;
                }
                final L2tpDataPacket l2tpDataMessage = new L2tpDataPacket(l2tpPkt.getData(), l2tpPkt.getOffset(), l2tpPkt.getLength());
                if (l2tpDataMessage == null) {
                    return;
                }
                if (L2tpServer.logger.isDebugEnabled()) {
                    L2tpServer.logger.debug(new StringBuilder().append("Got data message:").append(l2tpDataMessage).toString());
                }
                final short ppptype = l2tpDataMessage.getPppMessage().getProtocol();
                // For an unknown tunnel id this is null, and a branch that dereferences it throws
                // into the outer catch.
                l2tpContext = L2tpTunnelContext.findByTunnelId(l2tpDataMessage.getTunnelId());
                switch (ppptype) {
                    // An IPv4 packet from the client is passed on toward the host side.
                    case PppConstants.PROTOCOL_IP: {
                        this.forwardIpv4((PppPayload)l2tpDataMessage.getPppMessage().getPayload(), l2tpContext, l2tpPkt);
                        break;
                    }
                    // Sends back the frame AuthHandler builds after checking the CHAP response.
                    case PppConstants.PROTOCOL_CHAP: {
                        this.sendPppReply(l2tpDataMessage);
                        break;
                    }
                    // IPv6 is not offered. A Configure-Request gets an LCP Protocol-Reject, a
                    // Reject is ignored, and any other code is logged and dropped.
                    case PppConstants.PROTOCOL_IPV6CP: {
                        final byte code = l2tpDataMessage.getPppMessage().getPayload().getCode();
                        switch (code) {
                            case PppConstants.CODE_CONFIGURE_REQUEST: {
                                this.handleUnknownPppProtocol(l2tpDataMessage);
                                break;
                            }
                            case PppConstants.CODE_REJECT: {
                                break;
                            }
                            default: {
                                L2tpServer.logger.warn(new StringBuilder().append("Got unknown PPP IPCP message: ").append(code & 0xFF).toString());
                                return;
                            }
                        }
                        break;
                    }
                    // CCP packets are ignored without a reply.
                    case PppConstants.PROTOCOL_CCP: {
                        break;
                    }
                    case PppConstants.PROTOCOL_IPCP: {
                        final byte code = l2tpDataMessage.getPppMessage().getPayload().getCode();
                        switch (code) {
                            // Only a Configure-Request is answered. A Configure-Ack needs no
                            // action.
                            case PppConstants.CODE_CONFIGURE_REQUEST: {
                                this.handleIpcpRequest(l2tpDataMessage);
                                break;
                            }
                            case PppConstants.CODE_CONFIGURE_ACK: {
                                break;
                            }
                            default: {
                                L2tpServer.logger.warn(new StringBuilder().append("Got unknown PPP IPCP message: ").append(code & 0xFF).toString());
                                break;
                            }
                        }
                        break;
                    }
                    case PppConstants.PROTOCOL_LCP: {
                        final byte code = l2tpDataMessage.getPppMessage().getPayload().getCode();
                        switch (code) {
                            case PppConstants.CODE_IDENTIFICATION: {
                                break;
                            }
                            case PppConstants.CODE_ECHO_REQUEST: {
                                this.handleLcpEchoRequest(l2tpDataMessage);
                                break;
                            }
                            case PppConstants.CODE_ECHO_REPLY: {
                                // This reply answers the echo request sent by sendLcpEchoRequest,
                                // and receiving it marks the tunnel as alive.
                                l2tpContext.refreshHeartbeat();
                                break;
                            }
                            case PppConstants.CODE_CONFIGURE_REQUEST: {
                                this.handleLcpConfigureRequest(l2tpDataMessage);
                                break;
                            }
                            case PppConstants.CODE_CONFIGURE_ACK: {
                                // AuthHandler sees the peer's Configure-Ack, but any frame it
                                // returns is not sent.
                                AuthHandler.handleRequest(l2tpDataMessage);
                                break;
                            }
                            case PppConstants.CODE_CONFIGURE_NAK: {
                                // After a Configure-Nak, a frame is sent back only when
                                // AuthHandler returns one.
                                final PppFrame2 ppp = AuthHandler.handleRequest(l2tpDataMessage);
                                if (ppp != null) {
                                    this.sendPpp(l2tpContext, ppp);
                                    break;
                                }
                                break;
                            }
                            case PppConstants.CODE_TERMINATE_REQUEST: {
                                // The peer is acknowledged, but the context is not removed here.
                                this.ackTerminateRequest(l2tpDataMessage, l2tpContext);
                                break;
                            }
                            default: {
                                L2tpServer.logger.warn(new StringBuilder().append("Got unidentified PPP LCP message: ").append(code & 0xFF).toString());
                                break;
                            }
                        }
                        break;
                    }
                    case PppConstants.PROTOCOL_PAP: {
                        this.handlePapAuth(l2tpDataMessage);
                        break;
                    }
                    default: {
                        // The protocol number is logged as the hex of its two bytes, for example
                        // 0x80fd as "80fd".
                        L2tpServer.logger.warn(new StringBuilder().append("Can't support PPP sub protocol: ").append(ByteUtil.toHex(ByteUtil.toBytes(ppptype), "")).toString());
                        break;
                    }
                }
            }
        }
        catch (final Exception e) {
            L2tpServer.logger.error(e, e);
        }
    }
    
    /**
     * Removes the context from the VPN session table, but only once IPCP has given it a virtual
     * address and it has a MAC. It is not removed from L2tpTunnelContext's own registry here.
     */
    public void removeTunnel(final L2tpTunnelContext l2tpContext) {
        if (l2tpContext == null) {
            return;
        }
        if (l2tpContext.getVirtualAddress() != null && l2tpContext.getMacAddress() != null) {
            VpnServer.getInstance().getSessionTable().remove(l2tpContext);
        }
    }
    
    /**
     * Reads one packet from the transport and dispatches it. Errors, including calls made before
     * start(), are logged rather than thrown.
     */
    public void pollAndDispatch() throws Exception {
        try {
            final TunnelPacket packet = this.transport.receive(null);
            this.receive(packet);
        }
        catch (Exception e) {
            L2tpServer.logger.error(e, e);
        }
    }
    
    public void start() {
        try {
            // Ids start at 1 so that 0 is never assigned.
            this.tunnelIdSeq = 1;
            this.sessionIdSeq = 1;
            this.transport = new VirtualEspChannel<Object>(L2TP_PORT);
            this.cookie = new Random().nextLong();
            if (!AppConfig.isRelayMode()) {
                // The NAT service registry runs only when the server does not work in relay mode.
                ServiceRegistry.getInstance().start();
            }
            // Starts the host-to-client path. The client-to-host path runs through receive().
            new ReceiveThread().start();
        }
        catch (Exception e) {
            L2tpServer.logger.error(e, e);
        }
    }
    
    /**
     * Only closes the transport. The field is not reset to null, and the receive thread is not
     * halted here.
     */
    public void stop() throws Exception {
        if (this.transport != null) {
            this.transport.close();
        }
    }
    
    /**
     * Post-increments the counter, then resets it to 1 once 32767 is handed out. For example, with
     * the counter at 32767 the call returns 32767 and the next call returns 1. Ids are never 0 or
     * negative, and after wrapping they can repeat.
     */
    private synchronized short nextTunnelId() {
        final short id = this.tunnelIdSeq++;
        if (id == 32767) {
            this.tunnelIdSeq = 1;
            return 32767;
        }
        return id;
    }
    
    /**
     * Cycles through 1..32767 exactly as nextTunnelId does, but with its own counter.
     */
    private synchronized short nextSessionId() {
        final short id = this.sessionIdSeq++;
        if (id == 32767) {
            this.sessionIdSeq = 1;
            return 32767;
        }
        return id;
    }
    
    private void startControlConnection(final L2tpPacket l2tpMessage, final TunnelPacket l2tpPkt) throws IOException {
        // Contexts are keyed by the IKE SA the packet arrived on, so a second request over the
        // same SA gets no new tunnel or reply.
        final L2tpTunnelContext existingContext = L2tpTunnelContext.findByTunnel((IkeSa)l2tpPkt.getPayload());
        if (existingContext != null) {
            L2tpServer.logger.info("processed the ike session");
            return;
        }
        final InetAddress clientAddress = l2tpPkt.getAddress();
        final int clientPort = l2tpPkt.getPort();
        // The local id comes from the counter. The remote id is the one the peer assigned in its
        // request, and replies must carry it.
        final L2tpTunnelContext context = new L2tpTunnelContext(clientAddress, clientPort, this.nextTunnelId(), l2tpMessage.getAssignedTunnelId());
        context.setTunnel((IkeSa)l2tpPkt.getPayload());
        // The context is registered before the reply, so the peer's
        // Start-Control-Connection-Connected finds it by tunnel id.
        L2tpTunnelContext.addContext(context);
        // Acknowledges the request: a request with Ns 0 yields Nr 1 in the reply.
        context.setNr(l2tpMessage.getNs() + 1);
        if (L2tpServer.logger.isDebugEnabled()) {
            L2tpServer.logger.debug(new StringBuilder().append("Received control connection request from ").append(clientAddress.getHostAddress()).append(" with tunnel id of ").append(l2tpMessage.getAssignedTunnelId()).toString());
            L2tpServer.logger.debug(new StringBuilder().append("Assigned local tunnel id :").append(context.getLocalTunnelId()).toString());
        }
        this.sendControlMessage(L2tpMessageType.START_CONTROL_CONNECTION_REPLY, context);
    }
    
    /**
     * The peer's Start-Control-Connection-Connected is acknowledged with an empty ZLB carrying the
     * updated Nr.
     */
    private void ackStartConnected(final L2tpPacket l2tpMessage) throws IOException {
        final L2tpTunnelContext l2tpContext = this.prepareTunnelReply(l2tpMessage);
        this.sendControlMessage(L2tpMessageType.ZLB, l2tpContext);
    }
    
    /**
     * One session per tunnel context: a new local id is allocated, the peer's assigned session id
     * is stored, and any earlier pair is overwritten.
     */
    private void handleIncomingCallRequest(final L2tpPacket l2tpMessage) throws IOException {
        final L2tpTunnelContext l2tpContext = this.prepareTunnelReply(l2tpMessage);
        if (L2tpServer.logger.isDebugEnabled()) {
            L2tpServer.logger.debug("Got Incoming Call Request, sending Incoming Call Reply");
        }
        l2tpContext.setLocalSessionId(this.nextSessionId());
        l2tpContext.setRemoteSessionId(l2tpMessage.getAssignedSessionId());
        this.sendControlMessage(L2tpMessageType.INCOMING_CALL_REPLY, l2tpContext);
    }
    
    /**
     * Incoming-Call-Connected completes call setup and needs only a ZLB acknowledgement.
     */
    private void handleIncomingCallConnected(final L2tpPacket l2tpMessage) throws IOException {
        final L2tpTunnelContext l2tpContext = this.prepareTunnelReply(l2tpMessage);
        if (L2tpServer.logger.isDebugEnabled()) {
            L2tpServer.logger.debug("Got ICC, sending ZLB");
        }
        this.sendControlMessage(L2tpMessageType.ZLB, l2tpContext);
    }
    
    /**
     * Finds the tunnel and sets Nr to the received Ns plus one. receive() has already dropped
     * unknown tunnel ids for the message types that reach this method, so the lookup finds a
     * context.
     */
    private L2tpTunnelContext prepareTunnelReply(final L2tpPacket l2tpMessage) {
        final L2tpTunnelContext l2tpContext = L2tpTunnelContext.findByTunnelId(l2tpMessage.getTunnelId());
        l2tpContext.setNr(l2tpMessage.getNs() + 1);
        return l2tpContext;
    }
    
    /**
     * Sends a client's IPv4 packet to the host as an Ethernet frame built from the local and
     * client MAC addresses. In relay mode it goes out through VpnServer to the client's public
     * address and port. Otherwise it is queued on VirtualNicPump's inbound side.
     */
    private void forwardIpv4(final PppPayload ppp, final L2tpTunnelContext l2tpContext, final TunnelPacket l2tpPkt) {
        if (L2tpServer.logger.isDebugEnabled()) {
            L2tpServer.logger.debug("get ip ver 4 packet");
        }
        // Records the IKE SA this packet arrived on, so later replies to the client use the same
        // SA.
        l2tpContext.setTunnel((IkeSa)l2tpPkt.getPayload());
        if (AppConfig.isRelayMode()) {
            final byte[] data = ppp.toFrameBytes(AppConfig.getInstance().getLocalMac().getAddress(), l2tpContext.getMacAddress().getAddress());
            // The virtual address is registered with VpnSession only the first time, which avoids
            // replacing an existing entry.
            if (!VpnSession.getInstance().contains(l2tpContext.getVirtualAddress())) {
                VpnSession.getInstance().register(l2tpContext.getVirtualAddress(), new IpSessionRef(l2tpContext.getMacAddress().getAddress()));
            }
            final DatagramPacket packet = new DatagramPacket(data, 0, data.length);
            packet.setPort(l2tpContext.getPort());
            packet.setAddress(l2tpContext.getPublicAddress());
            VpnServer.getInstance().send(l2tpContext, packet);
        }
        else {
            final Packet frame = ppp.toOutgoingFrame(AppConfig.getInstance().getLocalMac().getAddress(), l2tpContext.getMacAddress().getAddress());
            VirtualNicPump.getInstance().enqueueInbound(frame);
        }
    }
    
    /**
     * Answers a protocol the server does not run with an LCP Protocol-Reject. The reply body is
     * the rejected protocol's two bytes followed by the original payload data, and the identifier
     * is raised by one.
     */
    private void handleUnknownPppProtocol(final L2tpDataPacket l2tpDataMessage) throws IOException {
        final L2tpTunnelContext l2tpContext = L2tpTunnelContext.findByTunnelId(l2tpDataMessage.getTunnelId());
        if (L2tpServer.logger.isDebugEnabled()) {
            L2tpServer.logger.debug("Got PPP unkown protocol.");
        }
        final PppFrame2 ppp = l2tpDataMessage.getPppMessage().copy();
        // Read from the received message rather than the copy, so the original data is kept.
        final byte[] data = l2tpDataMessage.getPppMessage().getPayload().getData();
        ppp.getPayload().setCode(PppConstants.CODE_PROTOCOL_REJECT);
        ppp.setProtocol(PppConstants.PROTOCOL_LCP);
        byte pppIdentifier = ppp.getPayload().getIdentifier();
        // The byte cast wraps the identifier: 0x7F becomes 0x80, and 0xFF becomes 0x00.
        ppp.getPayload().setIdentifier((byte)(pppIdentifier + 1));
        final byte[] pppType = ByteUtil.toBytes(l2tpDataMessage.getPppMessage().getProtocol());
        ppp.getPayload().setData(ByteUtil.concat(pppType, data));
        final L2tpDataPacket message = new L2tpDataPacket(l2tpContext, ppp);
        final byte[] m = message.toBytes();
        if (L2tpServer.logger.isDebugEnabled()) {
            L2tpServer.logger.debug(new StringBuilder().append("send packet:").append(message).toString());
        }
        this.sendBytes(l2tpContext, m, 0, m.length);
    }
    
    /**
     * Wraps the frame in an L2TP data packet using the context's ids. It is synchronized so
     * ReceiveThread and receive() do not send at the same time.
     */
    private synchronized void sendPpp(final L2tpTunnelContext l2tpContext, final PppFrame2 ppp) throws IOException {
        final L2tpDataPacket message = new L2tpDataPacket(l2tpContext, ppp);
        final byte[] m = message.toBytes();
        if (L2tpServer.logger.isDebugEnabled()) {}
        this.sendBytes(l2tpContext, m, 0, m.length);
    }
    
    public void sendLcpEchoRequest(final L2tpTunnelContext l2tpContext) {
        try {
            // An LCP Echo-Request with identifier 0 and four zero data bytes. The client's
            // Echo-Reply is what refreshes the heartbeat in receive().
            final PppFrame2 ppp = new PppFrame2(PppConstants.PROTOCOL_LCP, new PppPayload(PppConstants.CODE_ECHO_REQUEST, (byte)0, new byte[4]));
            this.sendPpp(l2tpContext, ppp);
        }
        catch (IOException e1) {
            L2tpServer.logger.error(e1, e1);
        }
    }
    
    /**
     * A send failure is logged instead of being passed to the caller.
     */
    public void sendHello(final L2tpTunnelContext l2tpContext) {
        try {
            this.sendControlMessage(L2tpMessageType.HELLO, l2tpContext);
        }
        catch (IOException e2) {
            L2tpServer.logger.error(e2, e2);
        }
    }
    
    /**
     * Does nothing until IPCP has set the client's virtual address. It then builds an ESP packet
     * from the local and client MACs, the virtual address and the gateway address, and sends it
     * through VpnServer to the client's public address and port.
     */
    public void sendToClient(final L2tpTunnelContext l2tpContext) {
        final InetAddress dstAddress = l2tpContext.getVirtualAddress();
        if (dstAddress == null) {
            return;
        }
        final byte[] pkt = EspPacketBuilder.buildEspPacket(AppConfig.getInstance().getLocalMac().getAddress(), l2tpContext.getMacAddress().getAddress(), dstAddress, AppConfig.getInstance().getGatewayAddress());
        final DatagramPacket packet = new DatagramPacket(pkt, 0, pkt.length);
        packet.setPort(l2tpContext.getPort());
        packet.setAddress(l2tpContext.getPublicAddress());
        VpnServer.getInstance().send(l2tpContext, packet);
    }
    
    /**
     * The reply is a copy of the request with only the code changed, so its identifier and data
     * match the request.
     */
    private void handleLcpEchoRequest(final L2tpDataPacket l2tpDataMessage) throws IOException {
        final L2tpTunnelContext l2tpContext = L2tpTunnelContext.findByTunnelId(l2tpDataMessage.getTunnelId());
        if (L2tpServer.logger.isDebugEnabled()) {
            L2tpServer.logger.debug(new StringBuilder().append("Got PPP LCP echo Request:").append(l2tpContext.getPublicAddress()).toString());
        }
        final PppFrame2 ppp = l2tpDataMessage.getPppMessage().copy();
        ppp.getPayload().setCode(PppConstants.CODE_ECHO_REPLY);
        this.sendPpp(l2tpContext, ppp);
    }
    
    /**
     * Whatever frame AuthHandler.verifyChapResponse returns is sent unchanged.
     */
    private void sendPppReply(final L2tpDataPacket l2tpDataMessage) throws IOException {
        final L2tpTunnelContext l2tpContext = L2tpTunnelContext.findByTunnelId(l2tpDataMessage.getTunnelId());
        final PppFrame2 ppp = AuthHandler.verifyChapResponse(l2tpDataMessage);
        this.sendPpp(l2tpContext, ppp);
    }
    
    private void handlePapAuth(final L2tpDataPacket l2tpDataMessage) throws IOException {
        final L2tpTunnelContext l2tpContext = L2tpTunnelContext.findByTunnelId(l2tpDataMessage.getTunnelId());
        if (L2tpServer.logger.isDebugEnabled()) {
            L2tpServer.logger.info("Got PPP PAP AUTH Request");
        }
        final PppFrame2 ppp = l2tpDataMessage.getPppMessage().copy();
        // The reply is a header-only copy (length 4, no data). Its code is 2 when the password
        // matches and 3 otherwise.
        ppp.getPayload().setCode((byte)2);
        ppp.getPayload().setData((byte[])null);
        ppp.getPayload().setLength((short)4);
        final PapPacket papRequest = (PapPacket)l2tpDataMessage.getPppMessage().getPayload();
        if (CredentialStore.getInstance().checkPassword(papRequest.getUserName(), papRequest.getPassword())) {
            // The context is marked established before the reply is sent. The client name is
            // stored after it, and handleIpcpRequest later uses that name to look up the client's
            // IP address.
            l2tpContext.setEstablished(true);
            this.sendPpp(l2tpContext, ppp);
            l2tpContext.setClientName(papRequest.getUserName());
        }
        else {
            ppp.getPayload().setCode((byte)3);
            this.sendPpp(l2tpContext, ppp);
        }
    }
    
    private void handleLcpConfigureRequest(final L2tpDataPacket l2tpDataMessage) throws IOException {
        final L2tpTunnelContext l2tpContext = L2tpTunnelContext.findByTunnelId(l2tpDataMessage.getTunnelId());
        if (L2tpServer.logger.isDebugEnabled()) {
            L2tpServer.logger.info("Got PPP LCP Configure Request");
        }
        // A length of 4 is the bare code, identifier and length header with no options, so the
        // request is acknowledged as is. A CHAP challenge follows when AuthHandler offers CHAP.
        if (l2tpDataMessage.getPppMessage().getPayload().getLength() <= 4) {
            final PppFrame2 ppp = l2tpDataMessage.getPppMessage().copy();
            ppp.getPayload().setCode(PppConstants.CODE_CONFIGURE_ACK);
            this.sendPpp(l2tpContext, ppp);
            if (AuthHandler.offersChap(l2tpContext)) {
                final PppFrame2 chap = AuthHandler.buildChapChallenge(l2tpContext);
                this.sendPpp(l2tpContext, chap);
            }
        }
        else if (!l2tpContext.isEstablished()) {
            PppFrame2 ack = AuthHandler.buildOptionFrame(false, PppConstants.PROTOCOL_CHAP);
            this.sendPpp(l2tpContext, ack);
            ack = l2tpDataMessage.getPppMessage().copy();
            ack.getPayload().setCode(PppConstants.CODE_CONFIGURE_REJECT);
            this.sendPpp(l2tpContext, ack);
        }
    }
    
    private void handleIpcpRequest(final L2tpDataPacket l2tpDataMessage) throws IOException {
        final L2tpTunnelContext l2tpContext = L2tpTunnelContext.findByTunnelId(l2tpDataMessage.getTunnelId());
        // When the client asks for an address, the server answers with a Configure-Nak giving the
        // IP stored for its user name and the configured DNS servers, then sends its own
        // Configure-Request. A user with no stored IP gets no reply at all.
        if (((PppIpcpOption)l2tpDataMessage.getPppMessage().getPayload()).needsAddress()) {
            final String clientIp = CredentialStore.getInstance().getUserIp(l2tpContext.getClientName());
            if (clientIp == null) {
                return;
            }
            final PppIpcpOption nak = PppIpcpOption.createClientConfig(PppConstants.CODE_CONFIGURE_NAK, clientIp, AppConfig.getInstance().getDns1(), AppConfig.getInstance().getDns2());
            if (L2tpServer.logger.isDebugEnabled()) {
                L2tpServer.logger.info(new StringBuilder().append("Set client IP:").append(clientIp).append("  dns1:").append(AppConfig.getInstance().getDns1()).append("  dns2:").append(AppConfig.getInstance().getDns2()).toString());
            }
            // Recording the virtual address is what lets sendToClient, removeTunnel and the
            // destination lookup in ReceiveThread work for this client.
            l2tpContext.setVirtualAddress(InetAddress.getByName(clientIp));
            // Runs a host shell command that removes any cached ARP entry for the assigned
            // address.
            CommandRunner.runCommand(false, new StringBuilder().append("arp -d ").append(clientIp).toString());
            final PppFrame2 ppp = new PppFrame2(PppConstants.PROTOCOL_IPCP, nak);
            // The Nak must carry the request's identifier so the client can match it.
            ppp.getPayload().setIdentifier(l2tpDataMessage.getPppMessage().getPayload().getIdentifier());
            this.sendPpp(l2tpContext, ppp);
            final PppIpcpOption serverRequest = PppIpcpOption.createServerConfig(PppConstants.CODE_CONFIGURE_REQUEST, AppConfig.getInstance().getServerIp());
            final PppFrame2 serverRequestPpp = new PppFrame2(PppConstants.PROTOCOL_IPCP, serverRequest);
            this.sendPpp(l2tpContext, serverRequestPpp);
        }
        else {
            // The client has accepted the offered values, so its request is acknowledged and an
            // LCP echo is started to check the link.
            final PppFrame2 ppp = l2tpDataMessage.getPppMessage().copy();
            ppp.getPayload().setCode(PppConstants.CODE_CONFIGURE_ACK);
            this.sendPpp(l2tpContext, ppp);
            this.sendLcpEchoRequest(l2tpContext);
        }
    }
    
    /**
     * Echoes the data message back as a Terminate-Ack. The tunnel and session ids are rewritten to
     * the peer's ids, since the received ones are the server's own.
     */
    private void ackTerminateRequest(final L2tpDataPacket l2tpDataMessage, final L2tpTunnelContext l2tpContext) throws IOException {
        L2tpServer.logger.info(new StringBuilder().append("Process PPP Terminate Request for client:").append(l2tpContext.getClientName()).append("  /  ").append(l2tpContext.getPublicAddress()).toString());
        final L2tpDataPacket newMsg = l2tpDataMessage.copy();
        newMsg.getPppMessage().getPayload().setCode(PppConstants.CODE_TERMINATE_ACK);
        newMsg.setTunnelId((short)l2tpContext.getRemoteTunnelId());
        newMsg.setSessionId(l2tpContext.getRemoteSessionId());
        final byte[] m = newMsg.toBytes();
        this.sendBytes(l2tpContext, m, 0, m.length);
    }
    
    /**
     * Echoes the Call-Disconnect-Notify back with the peer's tunnel and session ids and with the
     * current Nr and the next control Ns. Its AVP of type 14 is overwritten with the peer's
     * session id. The context stays registered.
     */
    private void handleCallDisconnect(final L2tpPacket l2tpMessage) throws IOException {
        final L2tpTunnelContext l2tpContext = this.prepareTunnelReply(l2tpMessage);
        final L2tpPacket newMsg = l2tpMessage.copy();
        newMsg.setTunnelId((short)l2tpContext.getRemoteTunnelId());
        newMsg.setSessionId(l2tpContext.getRemoteSessionId());
        newMsg.setNr((short)l2tpContext.getNr());
        newMsg.setNs((short)l2tpContext.nextNsControl());
        newMsg.getAvp((short)14).setShortValue(l2tpContext.getRemoteSessionId());
        L2tpServer.logger.info(new StringBuilder().append("Process CDN for client:").append(l2tpContext.getClientName()).append("  /  ").append(l2tpContext.getPublicAddress()).toString());
        final byte[] m = newMsg.toBytes();
        this.sendBytes(l2tpContext, m, 0, m.length);
    }
    
    /**
     * Echoes the StopCCN back in the same way as handleCallDisconnect, but sets the AVP of type 9
     * to the peer's tunnel id.
     */
    private void handleStopCcn(final L2tpPacket l2tpMessage) throws IOException {
        final L2tpTunnelContext l2tpContext = this.prepareTunnelReply(l2tpMessage);
        final L2tpPacket newMsg = l2tpMessage.copy();
        newMsg.setTunnelId((short)l2tpContext.getRemoteTunnelId());
        newMsg.setSessionId(l2tpContext.getRemoteSessionId());
        newMsg.setNr((short)l2tpContext.getNr());
        newMsg.setNs((short)l2tpContext.nextNsControl());
        newMsg.getAvp((short)9).setShortValue((short)l2tpContext.getRemoteTunnelId());
        L2tpServer.logger.info(new StringBuilder().append("Process StopCCN for client:").append(l2tpContext.getClientName()).append("  /  ").append(l2tpContext.getPublicAddress()).toString());
        final byte[] m = newMsg.toBytes();
        this.sendBytes(l2tpContext, m, 0, m.length);
    }
    
    private void sendControlMessage(final L2tpMessageType messageType, final L2tpTunnelContext l2tpContext) throws IOException {
        if (L2tpServer.logger.isDebugEnabled()) {
            L2tpServer.logger.debug(new StringBuilder().append("Send L2TP packet , the type: ").append(messageType).toString());
            L2tpServer.logger.debug(new StringBuilder().append("Send L2TP packet , the context: ").append(l2tpContext).toString());
        }
        // The builder returns a buffer whose position-to-limit span is the whole message.
        final ByteBuffer buffer = this.messageBuilder.buildMessage(messageType, l2tpContext);
        this.sendBuffer(l2tpContext, buffer);
        // The sent bytes are parsed again only so they can be logged. This parse runs even when
        // debug logging is off.
        final L2tpPacket message = new L2tpPacket(buffer.array(), buffer.position(), buffer.remaining());
        if (L2tpServer.logger.isDebugEnabled()) {
            L2tpServer.logger.debug(new StringBuilder().append("Send L2TP packet , the L2TP control message: ").append(message).toString());
        }
    }
    
    /**
     * Sends the bytes between the buffer's position and limit, taken from its backing array.
     */
    private void sendBuffer(final L2tpTunnelContext l2tpContext, final ByteBuffer buffer) throws IOException {
        this.sendBytes(l2tpContext, buffer.array(), buffer.position(), buffer.remaining());
    }
    
    /**
     * Addresses the datagram to the client's public address and port, and pairs it with the
     * context's IKE SA for the ESP channel.
     */
    private void sendBytes(final L2tpTunnelContext l2tpContext, final byte[] data, final int offset, final int length) throws IOException {
        final DatagramPacket packet = new DatagramPacket(data, offset, length);
        packet.setAddress(l2tpContext.getPublicAddress());
        packet.setPort(l2tpContext.getPort());
        if (this.transport != null) {
            this.transport.send(new TunnelPacket(packet, l2tpContext.getTunnel()));
        }
    }
    
    /**
     * The cast holds after start(), which always assigns a VirtualEspChannel. Before that, the
     * method returns null.
     */
    public VirtualEspChannel getTransport() {
        return (VirtualEspChannel)this.transport;
    }
    
    /**
     * Carries traffic from the host to clients. It takes Ethernet frames from the virtual NIC or
     * from VpnServer, wraps their IPv4 payload as PPP, and sends each to the tunnel that owns the
     * destination address.
     */
    private class ReceiveThread extends Thread
    {
        /**
         * The loop runs until halt() clears this flag.
         */
        private boolean running;
        
        public ReceiveThread() {
            this.running = true;
        }
        
        @Override
        public void run() {
            while (this.running) {
                try {
                    PppFrame2 ipFrame = null;
                    byte[] pktData = null;
                    if (!AppConfig.isRelayMode()) {
                        final EthernetPacket frame = (EthernetPacket)VirtualNicPump.getInstance().pollOutbound();
                        if (frame == null) {
                            // Without relay mode, an empty outbound queue ends the thread. In
                            // relay mode, a null datagram only skips to the next one.
                            return;
                        }
                        pktData = frame.getRawData();
                    }
                    else {
                        final DatagramPacket packet = VpnServer.getInstance().receive();
                        if (packet == null) {
                            continue;
                        }
                        // Copies out just the datagram's valid span, so the fixed offsets below
                        // start at the frame's first byte.
                        pktData = ByteUtil.subBytes(packet.getData(), packet.getOffset(), packet.getLength());
                    }
                    // Skip the 14-byte Ethernet header
                    final PppPayload payload = new PppPayload(pktData, 14, pktData.length - 14);
                    // Marked as IPv4 so the client's PPP layer delivers it as an IP packet.
                    ipFrame = new PppFrame2(PppConstants.PROTOCOL_IP, payload);
                    // Bytes 30-33 of the Ethernet frame hold the IPv4 destination address
                    final L2tpTunnelContext remoteContext = L2tpTunnelContext.findByPacketDestination(ByteUtil.subBytes(pktData, 30, 4));
                    // Frames for addresses that no tunnel owns are dropped.
                    if (remoteContext == null) {
                        continue;
                    }
                    // Goes through the outer instance's synchronized sendPpp, so these sends are
                    // serialized with receive().
                    L2tpServer.this.sendPpp(remoteContext, ipFrame);
                }
                catch (Exception e) {
                    L2tpServer.logger.error(e, e);
                }
            }
        }
        
        /**
         * Clears the loop flag. The current pass through the loop still finishes.
         */
        public void halt() {
            this.running = false;
        }
    }
}
