package com.elviro.vpn.common;

import app.config3.LicenseManager;
import app.i18n.ResourceManager;
import app.log.LogConfig;
import app.nat.NatTypeDetector;
import app.poll.PollThread;
import app.cluster.sync.ClusterService;

import com.elviro.common.ByteUtil;
import com.elviro.vpn.common.type.PeerInfo;
import com.elviro.vpn.server.NtpTimeSync;

import events.VpnEvent;

import ixsano.IxsaNo;
import ixsano.ListenerSpec;
import ixsano.PacketChannel;
import ixsano.UdpEndpoint;

import jalrenia.L2tpService;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jalrorex.ControlHandler;

import org.apache.log4j.Logger;

import vpn.cluster.ClusterManager;
import vpn.route.RouteNatConfigurer;

/**
 * The engine starter (ServerStarter, ClientStarter): starts and stops the VPN in the role of
 * VpnSettings. Server (role 0): local peer with the virtual address, TAP, the listeners of
 * multiListener, one receive loop per channel, poll tasks, access control, virtual DNS, NAT
 * settings, L2TP (licence-gated) and the cluster. Client (role 1): a channel to the server
 * (remoteHost/remotePort), TAP, receive loop, poll tasks, NAT type check and the login of the
 * user set on the local peer.
 */
public class VpnController {
	private static Logger log = LogConfig.getLogger(VpnController.class);
	private static VpnController instance = new VpnController();

	private final List<PacketChannel> channels = Collections.synchronizedList(new ArrayList<PacketChannel>());
	private volatile boolean running = false;
	private boolean l2tpStarted = false;
	private Thread tapReader = null;

	public static VpnController getInstance() {
		return instance;
	}

	/**
	 * Set before startup, so receive and TAP loops keep running; on failure stop() sees running
	 * and undoes what was started.
	 */
	public synchronized void start() {
		if (running) {
			return;
		}
		running = true;
		VpnSettings settings = VpnSettings.getInstance();
		PeerInfo local = PeerInfo.getLocalInfo();
		local.setEnabled(true);
		local.setRemark(ResourceManager.getBundleString("about", "versionNumber"));
		settings.loadListeners(ConfigStore.getProperties());
		try {
			if (settings.isClient()) {
				startClient(local, settings);
			} else {
				startServer(local, settings);
			}
			settings.setStarted(true);
		} catch (Exception e) {
			log.error(e, e);
			stop();
			VpnEvent.fireStatus(0, -1, String.valueOf(e.getMessage()), null);
		}
	}

	private void startServer(PeerInfo local, VpnSettings settings) throws Exception {
		local.setMode(0);
		local.setPeerAddress(ConfigStore.getStringOrDefault("localVirtualAddress", "192.168.137.1"));
		local.setNetmask(ConfigStore.getStringOrDefault("virtualNetworkMask", "255.255.255.0"));
		// online registration (110) of new accounts
		local.setPersistent(ConfigStore.getBoolean("allowCreateAccount", false));
		AccessControl.getInstance().loadConfig();
		NodeConfig.getInstance().initialize();
		NetworkConfigurator.getInstance().applyInterfaceConfig();
		for (ListenerSpec spec : settings.getHostPorts()) {
			String protocol = spec.getProtocol().toLowerCase();
			if (protocol.equals("udp")) {
				// Any protocol other than udp is a TCP listener, TLS when its name contains "tls".
				listen(new UdpEndpoint(spec.getPort()));
			} else {
				listen(new IxsaNo(spec.getPort(), null, protocol.indexOf("tls") >= 0, false));
			}
			log.info("VPN server listens on " + spec);
		}
		(tapReader = new TapReader()).start();
		local.setRunning(true);
		ControlHandler.getInstance();
		PollThread poll = PollThread.getInstance();
		poll.addTask(HeartbeatManager.getInstance());
		poll.addTask(DdnsUpdater.getInstance());
		poll.addTask(NtpTimeSync.getInstance());
		poll.startPolling();
		VirtualDnsService.getInstance().start();
		if (ConfigStore.getBoolean("enableNAT", false) || ConfigStore.getBoolean("enableIPRouter", false)) {
			RouteNatConfigurer.applyNatSettings();
		}
		// the L2TP/IPsec service runs only where the licence has it
		if (L2tpService.isL2tpEnabled() && LicenseManager.getInstance().hasL2tp()) {
			// The started flag lets stop() end only a service this start began.
			L2tpService.startService(3000L);
			l2tpStarted = true;
		} else if (L2tpService.isL2tpEnabled()) {
			log.info("L2TP/IPsec is not licensed: the L2TP service is not started");
		}
		if (ClusterManager.isActive()) {
			ClusterService.getInstance().syncFromMaster();
		}
	}

	private void startClient(PeerInfo local, VpnSettings settings) throws Exception {
		local.setMode(1);
		String remoteHost = ConfigStore.getStringOrDefault("remoteHost", "");
		// With no remote host the DNS name and server port are left unset.
		if (!remoteHost.equals("")) {
			local.setDnsName(remoteHost);
			local.setServerPort(ConfigStore.getInt("remotePort", 25000));
		}
		// The client uses the first listener's protocol, udp when there are no listeners.
		String protocol = settings.getHostPorts().isEmpty() ? "udp" : settings.getHostPorts().get(0).getProtocol().toLowerCase();
		local.setProtocol(protocol);
		PacketChannel channel;
		if (protocol.equals("udp")) {
			channel = new UdpEndpoint();
		} else {
			channel = new IxsaNo(0, null, protocol.indexOf("tls") >= 0, false);
		}
		local.setHandler(channel);
		listen(channel);
		NodeConfig.getInstance().initialize();
		(tapReader = new TapReader()).start();
		ControlHandler.getInstance();
		PollThread poll = PollThread.getInstance();
		poll.addTask(HeartbeatManager.getInstance());
		poll.addTask(DdnsUpdater.getInstance());
		poll.startPolling();
		NatTypeDetector.getInstance().startNatCheck();
		// Login only with both user name and password set; the register path clears them so no
		// login is sent.
		if (!local.getUserName().equals("") && !local.getPassword().equals("")) {
			VpnSettings.getInstance().setConnectionMode(5);
			ControlProtocol.sendLogin();
		}
	}

	public synchronized void stop() {
		if (!running) {
			return;
		}
		running = false;
		PeerInfo local = PeerInfo.getLocalInfo();
		// Logout only while the client is still running, before the channels close.
		if (local.isClient() && local.isRunning()) {
			ControlProtocol.sendLogout();
		}
		PollThread.getInstance().stopPolling();
		if (!local.isClient()) {
			VirtualDnsService.getInstance().stop();
			if (l2tpStarted) {
				L2tpService.stopService();
				l2tpStarted = false;
			}
		}
		// Cleared before closing, so each receive loop sees its channel gone and ends without a
		// warning.
		PacketChannel[] open = channels.toArray(new PacketChannel[0]);
		channels.clear();
		for (PacketChannel channel : open) {
			channel.close();
		}
		try { // the reader polls the device every 100 ms: it lets go of it before the device is closed and opened again
			if (tapReader != null) tapReader.join(1000);
		} catch (InterruptedException e) {
		}
		TunTap.getInstance().close();
		NetworkConfigurator.getInstance().restoreDns();
		// Every remote peer is removed; the local peer stays and is only marked stopped.
		for (PeerInfo peer : PeerInfo.getAllPeers()) {
			if (peer != null && !peer.isLocal()) {
				PeerInfo.removePeerWithNotify(peer, false);
			}
		}
		local.setRunning(false);
		local.setHandler(null);
		VpnSettings.getInstance().setStarted(false);
		VpnEvent.notifyState(2);
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * receives on the channel until it is closed: control datagrams go to the control protocol,
	 * Ethernet frames to the data plane (also the per-peer channels of hole punching)
	 */
	public void listen(final PacketChannel channel) {
		// A null channel is ignored; callers may pass one that was not created.
		if (channel == null) {
			return;
		}
		channels.add(channel);
		Thread receiver = new Thread("VPN receiver " + channel) {
			public void run() {
				while (running && channels.contains(channel)) {
					// A new buffer per datagram, since handlers get the array and may keep it.
					byte[] buffer = new byte[2048];
					// Data starts at offset 50, so at most 1998 bytes are received.
					DatagramPacket packet = new DatagramPacket(buffer, 50, buffer.length - 50);
					try {
						channel.receive(packet);
					} catch (Exception e) {
						// A receive error after stop or close is expected and not logged.
						if (running && channels.contains(channel)) {
							log.warn("receiver of " + channel + " ended: " + e);
						}
						break;
					}
					int offset = packet.getOffset();
					int length = packet.getLength();
					byte[] data = packet.getData();
					// 20 bytes or more with the control prefix is a control message; else 14 or
					// more, a full Ethernet header, is a frame; shorter is dropped.
					if (length >= 20 && ControlProtocol.verifyPrefix(data, offset)) {
						ControlProtocol.handleControlMessage(PeerInfo.getLocalInfo(),
								ByteUtil.subBytes(data, offset, length), packet, channel);
					} else if (length >= 14) {
						PeerHandler.getInstance().routeFromNetwork(data, offset, length, packet);
					}
				}
				// Also removes a channel whose loop ended on an error, so stop() won't close it
				// again.
				channels.remove(channel);
			}
		};
		receiver.setDaemon(true);
		receiver.start();
	}

	/** reads Ethernet frames from the TAP device and hands them to the data plane */
	private class TapReader extends Thread {
		TapReader() {
			super("VPN TAP reader");
			setDaemon(true);
		}

		public void run() {
			TunTap tap = TunTap.getInstance();
			byte[] buffer = new byte[1600];
			while (running) {
				// Reads at most 1550 bytes after 50 bytes of headroom; 0 just reads again.
				int length = tap.readTun(0, buffer, 50, buffer.length - 50);
				if (length > 0) {
					PeerHandler.getInstance().routeFromTap(buffer, 50, length);
					// A new buffer after each frame, so a frame handed on isn't overwritten by the
					// next read.
					buffer = new byte[1600];
				} else if (length < 0) {
					// A read error after stop is not reported; the loop just ends.
					if (running) {
						log.error("Read TAP error! The TAP device is not open or has failed.");
						VpnEvent.fireStatus(8, -1, "Read TAP error!", null);
					}
					break;
				}
			}
		}
	}
}
