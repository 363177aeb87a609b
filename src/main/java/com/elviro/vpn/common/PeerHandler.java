package com.elviro.vpn.common;

import app.log.LogConfig;

import com.elviro.common.ByteUtil;
import com.elviro.vpn.common.type.PeerInfo;

import events.VpnEvent;

import ixsano.BandwidthThrottle;
import ixsano.IxsaNo;
import ixsano.UdpSender;

import java.net.DatagramPacket;

import org.apache.log4j.Logger;

/**
 * The local peer's link to the server: enabled when it is a TCP link (IxsaNo), which reconnects by itself.
 * Also the data plane: Ethernet frames between the TAP device and the peers, keyed by the peers' virtual MACs.
 */
public class PeerHandler {
	private static Logger log = LogConfig.getLogger(PeerHandler.class);
	private static PeerHandler instance = new PeerHandler();

	public static PeerHandler getInstance() {
		return instance;
	}

	public boolean isEnabled() {
		return PeerInfo.getLocalInfo().getHandler() instanceof IxsaNo;
	}

	/**
	 * a frame read from the local TAP device: a client sends it straight to a peer it has a hole
	 * punched to, else to the server; the server sends it to the peer that owns the destination
	 * MAC, a broadcast to every peer
	 */
	public void routeFromTap(byte[] frame, int offset, int length) {
		// Throttled by frame length before routing, also for frames later sent nowhere.
		BandwidthThrottle.getInstance("upload").throttle(length);
		PeerInfo local = PeerInfo.getLocalInfo();
		if (local.isClient()) {
			// Destination MAC is bytes 0 to 5; broadcasts never take a direct link.
			PeerInfo peer = isBroadcast(frame, offset) ? null : PeerInfo.findByMac(ByteUtil.subBytes(frame, offset, 6));
			// The direct path needs a client peer with a direct link and a known port; anything
			// else goes through the server.
			if (peer != null && peer.isClient() && peer.isDirectLink() && peer.getEffectivePort() != 0) {
				UdpSender.send(frame, offset, length, peer.getEffectiveAddress(), peer.getEffectivePort(), peer.getTunnel());
			} else {
				UdpSender.send(frame, offset, length, local.getResolvedAddress(), local.getServerPort(), local.getHandler());
			}
			return;
		}
		forward(frame, offset, length, null);
	}

	/**
	 * a data datagram (an Ethernet frame) received from the network: frames for this node or
	 * broadcasts go to the TAP device; the server relays the others to the owner of the
	 * destination MAC and broadcasts to every other peer, for peers that are logged in only
	 */
	public void routeFromNetwork(byte[] frame, int offset, int length, DatagramPacket packet) {
		BandwidthThrottle.getInstance("download").throttle(length);
		PeerInfo local = PeerInfo.getLocalInfo();
		// Decided before relaying, so the server both relays a broadcast and writes it to its own
		// TAP.
		boolean forMe = isBroadcast(frame, offset)
				|| ByteUtil.isEqual(ByteUtil.subBytes(frame, offset, 6), local.getMacAddress());
		if (!local.isClient()) {
			// Source MAC is bytes 6 to 11.
			PeerInfo from = PeerInfo.findByMac(ByteUtil.subBytes(frame, offset + 6, 6));
			// A frame is taken only from a running, non-local peer whose stored remote address
			// matches the datagram's sender.
			if (from == null || from.isLocal() || !from.isRunning() || !packet.getAddress().equals(from.getRemoteAddress())) {
				if (log.isDebugEnabled()) {
					log.debug("Data frame from an unknown peer dropped: " + packet.getSocketAddress());
				}
				return;
			}
			forward(frame, offset, length, from);
		}
		if (forMe) {
			int result = TunTap.getInstance().writeTun(0, frame, offset, length);
			if (result < 0) {
				// -2 from writeTun is reported as a licence error, any other negative as a device
				// error.
				if (result == -2) {
					log.error("License error!Please see the core log.");
					VpnEvent.fireStatus(11, -1, "License error!Please see the core log.", null);
				} else {
					log.error("Write Device error!");
					VpnEvent.fireStatus(9, -1, "Write Device error!", null);
				}
			}
		}
	}

	private static boolean isBroadcast(byte[] frame, int offset) {
		// Group bit of the first destination byte, so multicast frames count as broadcasts too.
		return (frame[offset] & 1) != 0;
	}

	/** server: to the owner of the destination MAC, or a broadcast to all peers but the sender */
	private void forward(byte[] frame, int offset, int length, PeerInfo from) {
		if (isBroadcast(frame, offset)) {
			for (PeerInfo peer : PeerInfo.getAllPeers()) {
				// The sender and the local peer are skipped, so a broadcast never goes back to
				// where it came from.
				if (peer != null && !peer.isLocal() && peer != from && peer.isRunning()) {
					UdpSender.send(frame, offset, length, peer.getRemoteAddress(), peer.getRemotePort(), peer.getHandler());
				}
			}
			return;
		}
		PeerInfo peer = PeerInfo.findByMac(ByteUtil.subBytes(frame, offset, 6));
		if (peer != null && !peer.isLocal() && peer != from && peer.isRunning()) {
			UdpSender.send(frame, offset, length, peer.getRemoteAddress(), peer.getRemotePort(), peer.getHandler());
		}
	}
}
