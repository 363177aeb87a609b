package ixsano;

import java.net.SocketException;

import org.apache.log4j.Logger;

import app.log.LogConfig;

import com.elviro.vpn.common.VpnController;
import com.elviro.vpn.common.type.PeerInfo;

/**
 * The UDP channels a client uses to reach another peer directly (hole punching): the local
 * peer's own channel (setting oneUDP) or a channel of its own per peer, given back with
 * {@link BaseTransport#release(PacketChannel)}.
 */
public class PeerIdFactory {

	private static Logger logger = LogConfig.getLogger(PeerIdFactory.class);

	private static final PeerIdFactory instance = new PeerIdFactory();

	public static PeerIdFactory getInstance() {
		return instance;
	}

	/** the local peer's channel, shared by all peers */
	public static PacketChannel getSharedTunnel() {
		return PeerInfo.getLocalInfo().getHandler();
	}

	/** a new UDP channel on an ephemeral port; the key (NodeConfig.getTunnelKey()) is not used */
	public PeerTunnel createTunnel(Object key) {
		try {
			UdpEndpoint tunnel = new UdpEndpoint();
			VpnController.getInstance().listen(tunnel);
			return new PeerTunnel(tunnel);
		} catch (SocketException e) {
			logger.error(e, e);
			return new PeerTunnel(null);
		}
	}

	public static class PeerTunnel {
		private final PacketChannel tunnel;

		PeerTunnel(PacketChannel tunnel) {
			this.tunnel = tunnel;
		}

		public PacketChannel getTunnel() {
			return tunnel;
		}
	}
}
