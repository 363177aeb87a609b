/*
 * Sets up direct UDP paths to remote peers through a four-step exchange of control commands, keyed
 * by each peer's formatted virtual MAC. A HandshakeWorker sends a pre-handshake request (201) to
 * the local peer's resolved address and server port, then waits for the peer's effective port to
 * become non-zero. The remote side stores our token, punches toward us and answers with a
 * pre-handshake reply (200), and applyPreferredAddress then sets that port. The worker then calls
 * punchHole, which sends handshake data (202) straight to the peer's private and public endpoints.
 * A 202 whose token matches one stored from a 201 triggers a handshake reply (203), and receiving
 * 203 sets link type 1 along with the endpoint that worked. The two synchronized maps are shared
 * by the worker threads and onDatagram.
 */
package app.nat;

import ixsano.MacGenerator;
import ixsano.PeerIdFactory;

import com.elviro.common.CommonUtils;
import com.elviro.common.StringUtil;
import com.elviro.vpn.common.ConfigStore;
import com.elviro.vpn.common.ControlProtocol;
import com.elviro.vpn.common.DatagramHandler;
import com.elviro.vpn.common.NodeConfig;
import com.elviro.vpn.common.VpnSettings;
import com.elviro.vpn.common.type.PeerInfo;

import app.log.LogConfig;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class HandshakeManager implements DatagramHandler {

	private static Logger log = LogConfig.getLogger(HandshakeManager.class);

	/**
	 * Token received in each 201 request, keyed by formatted MAC; handleHandshakeData sends a 203
	 * only when an incoming 202 carries this same token.
	 */
	public Map<String, String> handshakeDataByMac = Collections.synchronizedMap(new HashMap<String, String>());
	/**
	 * Last 202 token and address per MAC; a repeat of the stored token touches the peer and
	 * updates its NAT type, while a new token replaces the record.
	 */
	public Map<String, HandshakeRecord> receivedHandshakes = Collections
			.synchronizedMap(new HashMap<String, HandshakeRecord>());

	/**
	 * Drawn once when the class loads; every outgoing 200, 201, 202 and 203 carries this same
	 * value.
	 */
	protected static String handshakeToken = "";
	static {
		handshakeToken = randomToken();
	}

	private static HandshakeManager instance = null;

	/**
	 * The first call creates the manager and registers it with ControlProtocol, so onDatagram
	 * receives control packets from then on.
	 */
	public static HandshakeManager getInstance() {
		if (instance == null) {
			instance = new HandshakeManager();
			ControlProtocol.addListener(instance);
		}
		return instance;
	}

	private HandshakeManager() {
	}

	/**
	 * Assigns a tunnel at most once per peer: the shared tunnel in one-UDP mode, or else a new
	 * tunnel built from the node's tunnel key, which also sets sent bytes to the current time.
	 */
	private synchronized void ensureLocalId(PeerInfo peer) {
		if (peer.getTunnel() != null) {
			return;
		}

		if (VpnSettings.getInstance().isOneUdpEnabled()) {
			peer.setTunnel(PeerIdFactory.getSharedTunnel());
		} else {
			peer.setTunnel(PeerIdFactory.getInstance().createTunnel(NodeConfig.getInstance().getTunnelKey())
					.getTunnel());
			peer.setSentBytes(System.currentTimeMillis());
		}
	}

	/**
	 * Payload is "handshakedata=<token>,targetvmac=<mac>". Clearing the effective port and address
	 * before sending lets the worker's poll tell when a 200 or 202 has set them again.
	 */
	private void sendPreHandshakeRequest(PeerInfo oppositePeer) {
		byte[] targetVMAC = oppositePeer.getMacAddress();
		PeerInfo local = PeerInfo.getLocalInfo();

		String mac = MacGenerator.formatMac(targetVMAC);

		StringBuffer data = new StringBuffer();
		data.append("handshakedata").append("=").append(handshakeToken).append(",");
		data.append("targetvmac").append("=").append(mac);

		ensureLocalId(oppositePeer);
		oppositePeer.setEffectivePort(0);
		oppositePeer.setEffectiveAddress(null);

		ControlProtocol.sendControlPacket(local, local.getResolvedAddress(), local.getServerPort(), 201, data.toString(),
				oppositePeer.getTunnel());

		if (log.isDebugEnabled()) {
			log.debug("Send XnatPreHandshakeRequest:" + handshakeToken);
		}
	}

	/**
	 * Carries the same payload as the request, but under command 200 and without resetting the
	 * peer's endpoint.
	 */
	private void sendPreHandshakeReply(PeerInfo peer) {
		if (peer == null) {
			log.warn("The PeerInfo is null");
			return;
		}
		byte[] targetVMAC = peer.getMacAddress();
		PeerInfo local = PeerInfo.getLocalInfo();

		String mac = MacGenerator.formatMac(targetVMAC);

		StringBuffer data = new StringBuffer();
		data.append("handshakedata").append("=").append(handshakeToken).append(",");
		data.append("targetvmac").append("=").append(mac);

		ensureLocalId(peer);

		ControlProtocol.sendControlPacket(local, local.getResolvedAddress(), local.getServerPort(),
				200, data.toString(),
				peer.getTunnel());

		if (log.isDebugEnabled()) {
			log.debug("Send XnatPreHandshakeReply:" + handshakeToken);
		}

	}

	public void clearHandshakes() {
		handshakeDataByMac.clear();
		receivedHandshakes.clear();
	}

	public void removeHandshake(byte targetVMAC[]) {
		handshakeDataByMac.remove(MacGenerator.formatMac(targetVMAC));
		receivedHandshakes.remove(MacGenerator.formatMac(targetVMAC));
	}

	/**
	 * The preferred address is applied before punchHole so that the punch uses the port the
	 * requester advertised. The token is stored before any 202 can come back, so the matching 202
	 * gets a 203. The 20 ms pause comes after the punch and before the 200 reply.
	 */
	private void handleHandshakeRequest(PeerInfo peer, String data) {
		applyPreferredAddress(peer, data);

		byte[] targetVMAC = peer.getMacAddress();
		String Xnatdata = StringUtil.getParam(data, "handshakedata");
		if (log.isDebugEnabled()) {
			log.debug("receiced handshake request :" + Xnatdata + "/" + data);
		}
		handshakeDataByMac.put(MacGenerator.formatMac(targetVMAC),
				Xnatdata);

		ensureLocalId(peer);

		punchHole(peer, false);

		CommonUtils.sleepMillis(20);
		sendPreHandshakeReply(peer);

	}

	/**
	 * The host name is only filled in when unknown. For a NAT type other than 4 the advertised
	 * port always replaces the effective port. For type 4 it is used only while the port is still
	 * 0, which keeps a source port learned from a 202. Example: type 3 with preferxnatport=40000
	 * gives 40000, while type 4 that already has 51234 keeps 51234.
	 */
	private void applyPreferredAddress(PeerInfo peer, String data) {
		int preferredPort = StringUtil.getIntParam(data,
				"preferxnatport");
		String preferredIp = StringUtil.getParam(data, "preferxnatip");
		if (log.isDebugEnabled()) {
			log.debug("preferxnatport:" + preferredPort);
			log.debug("publicport:" + peer.getRemotePort());
		}
		if (peer != null) {

			if (peer.getHostName() == null) {
				peer.setHostName(preferredIp);
			}
			if (peer.getNatType() != 4) {
				peer.setEffectivePort(preferredPort);
			} else if (peer.getEffectivePort() == 0) {
				// the symmetric NAT peer
				peer.setEffectivePort(preferredPort);
			}
		}
	}

	private void refreshPeer(PeerInfo peer, String data) {
		peer.getMacAddress();
		applyPreferredAddress(peer, data);
	}

	/**
	 * Echoes back the address and port named in the received 202. Under a port storm this tells
	 * the sender exactly which target port reached us.
	 */
	private void sendHandshakeReply(byte targetVMAC[], String address, int port) {
		PeerInfo local = PeerInfo.getLocalInfo();

		StringBuffer data = new StringBuffer();
		data.append("handshakedata").append("=").append(handshakeToken).append(",");
		data.append("targetvmac").append("=").append(MacGenerator.formatMac(targetVMAC)).append(",");
		data.append("handshakeaddress").append("=").append(address).append(",");
		data.append("handshakeport").append("=").append(port);
		ControlProtocol.sendControlPacket(local, local.getResolvedAddress(), local.getServerPort(),
				203, data.toString(), null);
		if (log.isDebugEnabled()) {
			log.debug("Send XnatHandshakeReply:" + handshakeToken);
		}
	}

	/**
	 * The packet's source address always becomes the effective address, and for a type-4 peer the
	 * source port does too. A new or changed token replaces the stored record. Only a repeated
	 * token touches the peer and copies the sender's nattype, unless the MAC resolves to the local
	 * peer, in which case it logs an error.
	 */
	private void handleHandshakeData(byte targetVMAC[], String data,
			DatagramPacket packet) {
		String Xnatdata = StringUtil.getParam(data, "handshakedata");
		String address = StringUtil.getParam(data, "handshakeaddress");
		int nattype = StringUtil.getIntParam(data, "nattype");

		int port = StringUtil.getIntParam(data, "handshakeport");

		String sourceAddress = packet.getAddress().getHostAddress();
		int sourcePort = packet.getPort();
		PeerInfo peer = PeerInfo.findByMac(targetVMAC);

		if (peer.getNatType() == 4) {
			peer.setEffectivePort(sourcePort);
		}
		peer.setEffectiveAddress(packet.getAddress());

		// 相同的handshakeData
		String macKey = MacGenerator.formatMac(targetVMAC);
		HandshakeRecord record = receivedHandshakes.get(macKey);
		if (record == null) {
			receivedHandshakes.put(macKey,
					new HandshakeRecord(Xnatdata, address));
			if (log.isDebugEnabled()) {
				log.debug("receiced new handshakedata :" + Xnatdata + "/"
						+ sourceAddress + ":" + sourcePort);
			}
		} else if (!record.getHandshakeData().equals(Xnatdata)) {
			receivedHandshakes.put(macKey,
					new HandshakeRecord(Xnatdata, address));
			if (log.isDebugEnabled()) {
				log.debug("receiced and refreshed handshakedata :" + Xnatdata
						+ "/" + sourceAddress + ":" + sourcePort);
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("receiced handshakedata :" + Xnatdata + "/"
						+ sourceAddress + ":" + sourcePort);
			}
			if (peer != null) {
				peer.touch();
				if (!peer.isLocal()) {
					peer.setNatType(nattype);
				} else {
					log.error("The remote peer have the same mac????!!!");
					log.error("Remote:" + peer.describe());
					log.error("Local:"
							+ PeerInfo.getLocalInfo().describe());
				}
			}
		}
		// No 201 has been received from this MAC, so there is nothing to confirm.
		String storedData = handshakeDataByMac.get(MacGenerator.formatMac(targetVMAC));
		if (storedData == null) {
			return;
		}
		if (storedData.equals(Xnatdata)) {
			// reply only when I received
			sendHandshakeReply(targetVMAC, address, port);
		}

	}

	private void sendHandshakeData(PeerInfo peer, InetAddress address, int port) {
		sendHandshakeDataTo(peer, address, port, false);
	}

	/**
	 * A single packet goes to the port unless all of these hold: one-UDP is off, the storm setting
	 * is on (default true), this is not a private-address probe, the peer is type 4, and the link
	 * is not yet 1. In that case i runs from -5 to 9. Example: port 40000 gives 15 packets to
	 * ports 39995 through 40009, 10 ms apart. Each packet names its own target port, so the 203
	 * can identify the one that got through. Target ports at or below 0 are skipped.
	 */
	private void sendHandshakeDataTo(PeerInfo peer, InetAddress address,
			int port, boolean isMNatEnv) {

		if (address == null) {
			log.error("can't get the peer public address.Peer:" + peer);
			return;
		}

		int randomPorts = 1, startPort = 0;
		if (!VpnSettings.getInstance().isOneUdpEnabled()&&ConfigStore.getBoolean(
				"enableTraverseSymmetricNATWithPackageStorm", true)
				&& !isMNatEnv
				&& peer.getNatType() == 4
				&& peer.getLinkType() != 1) {

			// send 10 packets to the nearby 10 ports
			randomPorts = 10;
			startPort = -5;

		}

		for (int i = startPort; i < randomPorts; i++) {
			if (port + i <= 0) {
				continue;
			}

			ControlProtocol.sendControl(address, port + i,
					202,
					"handshakedata" + "="
							+ handshakeToken + "," + "nattype"
							+ "=" + PeerInfo.getLocalInfo().getNatType() + ","
							+ "handshakeaddress" + "="
							+ address.getHostAddress() + ","
							+ "handshakeport" + "="
							+ (port + i),
							peer.getTunnel());
			if (log.isDebugEnabled()) {
				log.debug("Send XnatHandshakeData:" + handshakeToken
						+ " through " + address + "/" + (port + i));
			}

			if (randomPorts > 1) {
				CommonUtils.sleepMillis(10);
			}
		}
	}

	public void punchHole(PeerInfo peer, boolean isForceTry) {

		PeerInfo local = PeerInfo.getLocalInfo();
		if (!isHandshakeAllowed(peer)) {
			return;
		}
		if (peer == null) {
			return;
		}

		if (isForceTry) {
			sendHandshakeData(peer, peer.getRemoteAddress(), peer.getEffectivePort());
			return;
		}

		if (peer.getPrivateIps() == null || local.getPrivateIps() == null) {
			// skip probing the peer's local addresses
		} else {
			// try punch hole from I to remote peer
			String addressesStr = peer.getPrivateIps();
			if (addressesStr == null) {
				addressesStr = "#";
			}

			String[] addresses = addressesStr.split("#");

			for (int i = 0; i < addresses.length; i++) {
				String addressStr = addresses[i];
				if (addressStr.trim().equals("")) {
					continue;
				}
				InetAddress address = null;
				try {
					if (addressStr.equals(peer.getHostName())) {
						// the public address is tried below
						continue;

					}
					// A name that does not resolve is logged and skipped, so the remaining
					// addresses are still tried.
					address = InetAddress.getByName(addressStr);
				} catch (UnknownHostException e) {
					log.error(e + " \nHost is:" + addressStr, e);
					continue;
				}

				sendHandshakeDataTo(peer, address, peer.getPrivatePort(), true);

			}

		}
		sendHandshakeData(peer, peer.getRemoteAddress(), peer.getEffectivePort());

	}

	/**
	 * Yields a decimal string from "0" to "1000", because Math.random() is below 1 and the result
	 * is rounded.
	 */
	public static String randomToken() {
		return "" + Math.round(Math.random() * 1000.0);
	}

	/**
	 * Ignored unless the local peer is a client and the MAC maps to a visible peer. 202 goes to
	 * handleHandshakeData, 201 to handleHandshakeRequest, and 200 to refreshPeer. 203 marks the
	 * link as 1 and sets the effective endpoint to the address and port echoed back. Other
	 * commands fall through with no effect, and a 203 address that fails to resolve is logged.
	 */
	public void onDatagram(int command, byte[] targetVMAC, String data,
			byte[] attachedData, DatagramPacket packet) {
		try {
			if (!PeerInfo.getLocalInfo().isClient()) {
				return;
			}

			String address = null;
			int port = 0;
			PeerInfo peer = PeerInfo.findByMac(targetVMAC);

			if (peer == null || peer.isHidden()) {
				return;
			}

			switch (command) {
			case 202:
				this.handleHandshakeData(targetVMAC, data, packet);
				return;
			case 203:
				address = StringUtil.getParam(data,
						"handshakeaddress");
				port = StringUtil.getIntParam(data, "handshakeport");

				if (peer != null) {
					peer.setLinkType(1);
					peer.setEffectiveAddress(InetAddress.getByName(address));
					if(log.isDebugEnabled()){
					  log.debug("Set prefer Xnat IP:"+address);
					}
					peer.setEffectivePort(port);
				}

				if (log.isDebugEnabled()) {
					log.debug(""+ PeerInfo.findByMac(targetVMAC) + "/ Xnat ok");
				}
				peer.touch();

				return;
			case 201:
				if (peer == null) {
					ControlProtocol.sendQueryVmac(targetVMAC);
				} else {
					handleHandshakeRequest(peer, data);
				}
				return;
			case 200:
				this.refreshPeer(peer, data);
				return;
			default:
				break;
			}
		} catch (java.net.UnknownHostException e) {
			log.error(e, e);
			return;
		}

	}

	/**
	 * No worker is started when the local bandwidth is 0, when the local peer is not proxied, or
	 * when the peer is marked -1 with more than 3 failures.
	 */
	public void startHandshakeThread(PeerInfo peer) {
		if (PeerInfo.getLocalInfo().getBandwidth() == 0) {
			return;
		}
		if (!PeerInfo.getLocalInfo().isProxied()) {
			// disable hole punching
			return;
		}
		if (peer.getLinkType() == -1 && peer.getFailureCount() > 3) {
			return;
		}

		new HandshakeWorker(peer).start();

	}

	private void onStateChange(PeerInfo peer, boolean localState) {
	}

	/**
	 * Refuses null peers, peers whose protocol contains "TCP", and peers marked -1 with more than
	 * 3 failures. A -1 peer with fewer failures is reset to 0 as a side effect, so the worker can
	 * mark it -1 again if this attempt fails.
	 */
	private boolean isHandshakeAllowed(PeerInfo peer) {
		if (peer == null) {
			return false;
		}
		if (peer.getProtocol() != null
				&& peer.getProtocol().indexOf("TCP") >= 0) {
			return false;
		}
		if (peer.getLinkType() == -1) {
			if (peer.getFailureCount() > 3) {
				// we don't try to punch hole to it because in not
				// respnsive
				return false;
			} else {
				// give the peer a chance to be retried
				peer.setLinkType(0);
				onStateChange(peer, true);
			}
		}
		return true;
	}

	/**
	 * Waits about 11 s at most for the peer's host name, then sends a 201 and polls every 500 ms,
	 * 20 times (about 10 s), for a non-zero effective port. After that it runs up to two rounds of
	 * waiting 1 s, stopping early once the link is 1, punching, and waiting 5 s. Only a link still
	 * at 0 is downgraded to -1, so a link already set to 1 by a 203 is kept.
	 */
	private class HandshakeWorker extends Thread {
		private PeerInfo peer = null;

		public HandshakeWorker(PeerInfo peer) {
			this.peer = peer;
		}

		public void run() {
			if (peer == null) {
				return;

			}

			// wait for publicAddress been queried
			int sleepSeconds = 0;
			while (peer.getHostName() == null) {
				CommonUtils.sleepMillis(1000);
				sleepSeconds++;
				if (sleepSeconds > 10) {
					return;
				}
			}

			if (!isHandshakeAllowed(peer)) {
				return;
			}

			if (peer.getHostName() == null ) {
				return;
			}

			sendPreHandshakeRequest(peer);

			boolean preReadyPeerSucces = false;

			// waiting for a while
			for (int i = 0; i < 20; i++) {
				try {
					this.sleep(500);
				} catch (InterruptedException e) {
				}
				if (peer.getEffectivePort() != 0) {
					preReadyPeerSucces = true;
					break;
				}
			}

			if (!preReadyPeerSucces) {
				if (peer.getLinkType() == 0) {
					peer.setLinkType(-1);
				}
				return;
			}

			for (int i = 0; i < 2; i++) {
				try {
					this.sleep(1000);
					if (peer.getLinkType() == 1) {
						// handshake ok
						break;
					}
					HandshakeManager.this.punchHole(peer, false);
					this.sleep(1000 * 5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			if (peer.getLinkType() == 0) {
				peer.setLinkType(-1);
			}
		}

	}

}
