package vpn;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

import org.apache.log4j.Logger;

import app.l2tp.L2tpServer;
import app.l2tp.L2tpTunnelContext;
import app.log.LogConfig;

import com.elviro.common.ByteUtil;
import com.elviro.vpn.common.TunTap;

import ixsano.PacketChannel;
import ixsano.SyncQueue;

/**
 * Bridges relay-mode L2TP clients into the own VPN. A client's Ethernet frames (addressed to this node's MAC) are
 * admitted once its context passes the registered VpnAuthListener (login checks and the licence's session limit)
 * and are written to this node's TAP device. As the PacketChannel of the clients' peer records, it takes the VPN's
 * frames for the clients' virtual addresses and hands them to L2tpServer through receive().
 */
public class VpnServer implements PacketChannel {
	private static Logger logger = LogConfig.getLogger(VpnServer.class);
	private static VpnServer instance = new VpnServer();

	private final Collection<L2tpTunnelContext> sessionTable = Collections.synchronizedList(new LinkedList<L2tpTunnelContext>());
	private final SyncQueue toClients = new SyncQueue(1000, "L2TP relay queue");
	private VpnAuthListener authenticator = null;

	public static VpnServer getInstance() {
		return instance;
	}

	private VpnServer() {
	}

	/** the admitted L2TP contexts */
	public Collection<L2tpTunnelContext> getSessionTable() {
		return sessionTable;
	}

	public L2tpServer getTunnelManager() {
		return L2tpServer.getInstance();
	}

	public void addAuthListener(VpnAuthListener listener) {
		this.authenticator = listener;
	}

	public VpnAuthListener getAuthenticator() {
		return authenticator;
	}

	/** an Ethernet frame from an L2TP client; dropped unless the client is admitted */
	public void send(L2tpTunnelContext context, DatagramPacket packet) {
		if (!sessionTable.contains(context)) {
			if (authenticator == null || !authenticator.authenticate(context)) {
				logger.warn("L2TP client " + context.getClientName() + " / " + context.getPublicAddress() + " is not admitted, packet dropped.");
				return;
			}
			sessionTable.add(context);
		}
		if (TunTap.getInstance().writeTun(0, packet.getData(), packet.getOffset(), packet.getLength()) < 0) {
			logger.warn("Can't write the L2TP client's frame to the TAP device.");
		}
	}

	/** waits for the next frame for an L2TP client */
	public DatagramPacket receive() {
		return (DatagramPacket) toClients.take();
	}

	/** a frame from the VPN; kept for receive() when it is an IPv4 frame for a relayed client's address */
	@Override
	public void send(DatagramPacket packet) throws IOException {
		if (packet.getLength() < 34 || ByteUtil.readShort(packet.getData(), packet.getOffset() + 12) != 0x0800) {
			return;
		}
		InetAddress dst = InetAddress.getByAddress(ByteUtil.subBytes(packet.getData(), packet.getOffset() + 30, 4));
		if (VpnSession.getInstance().contains(dst)) {
			toClients.offer(new DatagramPacket(ByteUtil.subBytes(packet.getData(), packet.getOffset(), packet.getLength()), packet.getLength(),
					packet.getAddress(), packet.getPort()));
		}
	}

	@Override
	public void receive(DatagramPacket packet) throws IOException {
		DatagramPacket p = receive();
		if (p != null) {
			System.arraycopy(p.getData(), 0, packet.getData(), packet.getOffset(), p.getLength());
			packet.setLength(p.getLength());
			packet.setAddress(p.getAddress());
			packet.setPort(p.getPort());
		}
	}

	@Override
	public void connect(InetAddress address, int port) throws IOException {
	}

	@Override
	public void close() {
	}

	@Override
	public int getLocalPort() {
		return 0;
	}
}
