/*
 * Implements the UDP control protocol shared by the VPN server and its clients. Each control
 * message is the 16-byte controlPrefix, then a 4-byte message type at offset 16, then a
 * comma-separated key=value text body. handleControlMessage is the single receive path: it drops
 * repeated sequence numbers, runs login and account checks, updates the PeerInfo registry,
 * dispatches on the type, and then hands the message to every registered DatagramHandler. Most
 * send helpers go through buildControlPacket and sendControlPacket, which stamp the sender's
 * virtual MAC, virtual IP and a rolling sequence number. Static state is shared by all callers:
 * the listener list, the sequence counter, the last seen sequence number, and the paging fields
 * that rebuild peer lists on the client.
 */
package com.elviro.vpn.common;

import codec.PacketCodec;

import ixsano.AddressScanner;
import ixsano.BandwidthThrottle;
import ixsano.MacGenerator;
import ixsano.PacketChannel;
import ixsano.IxsaNo;
import ixsano.UdpSender;

import com.elviro.common.ByteUtil;
import com.elviro.common.CommonUtils;
import com.elviro.common.OsUtils;
import com.elviro.common.StringUtil;
import com.elviro.common.encrypt.DesEncrypter;
import com.elviro.common.encrypt.PasswordDigest;
import com.elviro.vpn.common.type.PeerInfo;
import com.elviro.vpn.common.type.User;
import com.elviro.vpn.server.UserCreator;
import com.elviro.vpn.server.UserDao;

import app.cluster.sync.ClusterService;
import diagnostics.DebugFlags;
import dispatch.NodeSelector;
import app.i18n.ResourceManager;
import app.config3.LicenseManager;
import app.log.LogConfig;
import app.cluster.probe.NodeInfo;
import app.hibernate.HibernateHelper;
import session.SessionTracker;
import app.admin.util.CommandRunner;
import startup.StartupInit;
import status.StatusTimer;
import app.nat.HandshakeManager;
import connection.ConnectionManager;
import events.VpnEvent;
import vpn.usbkey.ChallengeAuth;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ControlProtocol {
	/**
	 * Besides logging, this object is the monitor that nextSequence synchronizes on.
	 */
	private static Logger log = LogConfig.getLogger(ControlProtocol.class);
	/**
	 * Milliseconds between heartbeats. A client replaces it with the server's "heartbeat" value
	 * when that value is at least 10000, e.g. heartbeat=45000 gives an interval of 45000 and a
	 * timeout of 135000.
	 */
	public static long heartbeatInterval = 30 * 1000;
	/**
	 * Starts at four times the default interval, but once a server heartbeat is accepted it is
	 * reset to three times the new interval.
	 */
	public static long heartbeatTimeout = 120 * 1000;
	/**
	 * A synchronized list, so add and remove may be called from other threads while
	 * handleControlMessage reads it by index.
	 */
	private static List<DatagramHandler> listeners = Collections.synchronizedList(new ArrayList<DatagramHandler>());
	/**
	 * Guarded by the log monitor in nextSequence and wrapped before it reaches 1000000.
	 */
	private static int id = 0;
	/**
	 * Only the most recent controlsn is kept, and it is shared by every sender, so a repeat is
	 * dropped only when no other numbered message arrived in between.
	 */
	private static String lastControlSn = "";
	static {
		// These services start when the class loads, so they are ready before the first control
		// message is handled.
		HandshakeManager.getInstance();
		StartupInit.initialize();
		SessionTracker.initialize();

		// The packet codec is registered before the TCP buffer sizes and the send-wait flag are
		// read from ConfigStore, with 8192-byte buffers and no waiting as defaults.
		IxsaNo.configure(new PacketCodec());

		// 初始化TCP接收,发送缓冲区的参数
		IxsaNo.configure(ConfigStore.getInt("tcpReceiveBufferSize", 8192),
				ConfigStore.getInt("tcpSendBufferSize", 8192),
				ConfigStore.getBoolean("waitTcpSendOK", false));
		// Client-side paging state for handlePeerList, declared further down; 200 is only the
		// starting capacity of the list.
		pageIndex = 1;
		receivedMacs=new ArrayList<String>(200);
	}
	/**
	 * Increments under the log monitor and wraps to zero: the first call returns 1, and after
	 * 999999 the next call returns 0, so controlsn values repeat every million messages.
	 */
	public static int nextSequence() {
		synchronized (log) {
			id++;
			if (id >= 1000000)
				id = 0;
			return id;
		}
	}
	//以下为处理控制协议及数据操作
	public static final byte[] controlPrefix = new byte[] { 46, 4, 24, 117, -112,
		-65, 34, -100, 54, 7, -33, -96, -63, -49, 75, -32 };

	/**
	 * The type starts right after the 16-byte prefix and takes four bytes, which is why
	 * handleControlMessage reads the text body from byte 20.
	 */
	public static final int TYPE_OFFSET = 16;
	public static final int PAYLOAD_OFFSET = 17;

	/**
	 * These codes travel as the 4-byte type field, so a changed value no longer matches what the
	 * other side sends or expects.
	 */
	public static final int MSG_NAT_INFO = 98;
	public static final int MSG_ALL_PEERS = 99;
	public static final int MSG_LOGIN_REQUEST = 100;
	public static final int MSG_QUERY_STUN = 101;
	public static final int MSG_PEER_DETAIL = 102;
	public static final int MSG_IFCONFIG_REQUEST = 103;
	public static final int MSG_IFCONFIG_REPLY = 104;
	public static final int MSG_PEER_STATUS = 105;
	public static final int MSG_LOGIN_REPLY = 106;
	public static final int MSG_SYNC_REQUEST = 107;
	public static final int MSG_PEER_REMOVE = 108;

	public static final int MSG_CREATE_ACCOUNT_REQUEST = 110;
	public static final int MSG_CREATE_ACCOUNT_REPLY = 111;

	public static final int MSG_UPDATE_ACCOUNT_REQUEST = 112;
	public static final int MSG_UPDATE_ACCOUNT_REPLY = 113;
	public static final int MSG_USER_INFO_REQUEST=114;
	public static final int MSG_USER_INFO_REPLY=115;
	public static final int MSG_LOGOUT = 127;
	public static final int MSG_RESERVED_129=129;

	/**
	 * The probe, probe reply and relay-request codes, together with 129, are the types the server
	 * forwards to another peer (see isRelayType).
	 */
	public static final int MSG_P2P_PROBE = 200;
	public static final int MSG_P2P_PROBE_REPLY = 201;
	public static final int MSG_P2P_CONFIRM = 202;
	public static final int MSG_P2P_RELAY_REQUEST = 203;

	/**
	 * Used by sendRelay for data forwarded to a peer through forwardPacket.
	 */
	public static final int MSG_RELAY = 300;
  public static final int MSG_HEARTBEAT = 400;
  public static final int MSG_CHALLENGE_REQUEST=500;
  public static final int MSG_CHALLENGE=501;
  public static final int MSG_CHALLENGE_ANSWER=502;
  public static final int MSG_CHALLENGE_RESULT=503;
  public static final int MSG_CHALLENGE_REQUIRED=504;
	/**
	 * A registered handler receives each control message that gets past every early return in
	 * handleControlMessage, after the type switch has run.
	 */
	public static void addListener(DatagramHandler h) {
		listeners.add(h);
	}
	/**
	 * Removal uses the list's equality test, so the same handler instance must be passed.
	 */
	public static void removeListener(DatagramHandler h) {
		listeners.remove(h);
	}

	/**
	 * 判断是否是已知的客户端
	 *
	 * @param macKey
	 */
	public static final boolean isKnownPeer(byte[] macKey) {
		// Known means registered in the PeerInfo table under this virtual MAC, whatever its state.
		PeerInfo peer = PeerInfo.findByMac(macKey);
		return peer != null;
	}
	/**
	 * 获取新的 peer IP的时候 ，需要用此IP来检查是否正确
	 * @param peer
	 * @param packet
	 */
	public static final void checkPeerAddress(PeerInfo peer, DatagramPacket packet) {
		if (peer == null)
			return;
		// Only peers whose protocol string contains "tcp", in any case, are checked; other peers
		// keep their stored address.
		if (peer.getProtocol().toLowerCase().indexOf("tcp") >= 0) {
			// A changed source address or port removes the peer from the registry; the lines below
			// still write the new port and host into the removed object.
			if (peer.getRemotePort() != packet.getPort()
					|| !peer.getRemoteAddress().equals(packet.getAddress())) {
				PeerInfo.removePeer(peer);
				log.warn("The client change the address or port. Server need client relogin");

			}
			if (peer.getRemotePort() != packet.getPort()) {
				log.warn("Peer change the port from :"
						+ peer.getRemotePort() + " to "
						+ packet.getPort());
				peer.setRemotePort(packet.getPort());
			}
			if (!peer.getRemoteAddress().equals(packet.getAddress())) {
				log.warn("Peer change the ip from :" + peer.getRemoteAddress()
						+ " to " + packet.getAddress());
				peer.setHostName(packet.getAddress().getHostAddress());
			}

		}
	}
	/**
	 * Runs the whole receive path for one control datagram: parse, duplicate and sender checks,
	 * optional challenge gate, login or account handling, relay forwarding, per-type handling,
	 * then the listeners. packetData must begin with the prefix so the type sits at offset 16. Any
	 * exception, including those thrown by savePeerStunInfo, ends in the catch at the bottom and
	 * is only logged.
	 */
	public static final void handleControlMessage(PeerInfo localInfo, byte[] packetData, DatagramPacket packet,
			PacketChannel handler) {
		try {

			// The prefix itself is not checked here; callers can use verifyPrefix first.
			int type = ByteUtil.toInt(ByteUtil.subBytes(packetData, TYPE_OFFSET, 4));
			String srcVmac = null;
			String controlInfo = null;
			if (log.isDebugEnabled()) {
				log.debug("recieve control message type:" + type);
			}
			// Everything after the 4-byte type is decoded with the platform default charset and
			// parsed as comma-separated key=value pairs.
			controlInfo = new String(ByteUtil.subBytes(packetData, 20, packetData.length - 20));
			//当dbug的时候，打印出内容
			if (log.isDebugEnabled()) {
				// Passwords are masked before the body reaches the debug log.
				log.debug("recieve control message:" + maskSecrets(controlInfo));
				log.debug("recieve control message length:"
						+ controlInfo.length());
			}
			//当前控制信息的序号，防止重复处理同一个命令
			String controlSn = StringUtil.getParam(controlInfo, "controlsn");
			// Messages without a controlsn skip this check; a matching number is logged and
			// dropped without a reply.
			if (controlSn != null) {
				if (lastControlSn.equals(controlSn)) {
					log.warn("recieved duplicated control data from:"
							+ packet.getSocketAddress() + "\n"
							+ maskSecrets(controlInfo));
					return;
				} else {
					lastControlSn = controlSn;
				}
			}
			// A missing srcvmac or one shorter than 12 characters drops the message silently,
			// before any listener sees it.
			srcVmac = StringUtil.getParam(controlInfo, "srcvmac");
			if (srcVmac == null || srcVmac.length() < 12) {
				return;
			}

			byte[] macKey = MacGenerator.parseMac(srcVmac);

			// When a USB key is required or this side is a client, ChallengeAuth may consume the
			// message; a false result stops processing, so neither the switch nor the listeners
			// see it.
			if (VpnSettings.getInstance().isUsbKeyEnabled() || VpnSettings.getInstance().isClient()) {
				if (!ChallengeAuth.getInstance().handleMessage(type, macKey,
						controlInfo, packetData, packet, handler)) {
					return;
				}
			}

			/****************************************************************************
			 * 初始的消息处理，不管有没有找到都执行此函数
			 ****************************************************************************/

			if (type == MSG_LOGIN_REQUEST
					|| (type == MSG_CREATE_ACCOUNT_REQUEST && localInfo.getMode() == 0)) {
				// A create-account request passes through the same version and upgrade checks as a
				// login, but only when the local mode is 0.
				String version = StringUtil.getParam(controlInfo, "version");
				String serverVersion=localInfo.getRemark();
				if (version == null
						|| !ByteUtil.matches(version.getBytes(), serverVersion.getBytes(), 3)) {
					// Code -2 carries the server's version; the client's -2 branch adds the
					// "version" value to its error text.
					sendLoginReply(macKey, -2,
							"version=" + serverVersion, packet, handler);
					return;
				}
				// With forced upgrade on, an empty minClientVersion only logs a warning and lets
				// the login go on, while an older client gets -2 with the minimum version.
				if (VpnSettings.getInstance().isForceUpgradeBeforeLogin()) {
					String minClientVersion = VpnSettings.getInstance().getMinClientVersion();
					if (VpnSettings.getInstance().isForceUpgradeBeforeLogin()) {
						if (minClientVersion == null
								|| minClientVersion.equals("")) {
							log
							.warn("You should set \"minClientVersion\" parameter, "
									+ "because you have  enabled \"forceClientUpgradeBeforeLogin\"");
						} else if (OsUtils.compareVersion(version,
								minClientVersion) < 0) {
							sendLoginReply(macKey, -2,
									"version=" + minClientVersion, packet,
									handler);
							return;
						}
					}
				}
				// Account creation is handled only on a persistent node. Success sends an empty
				// MSG_CREATE_ACCOUNT_REPLY, failure sends login code -3 with the exception
				// message, and both paths return before the login logic.
				if (type == MSG_CREATE_ACCOUNT_REQUEST) {
					if (!localInfo.isPersistent()) {
						return;
					}
					Properties config = StringUtil.toProperties(controlInfo);
					try {
						UserCreator.getInstance().createUser(config);
						sendControl(packet.getAddress(), packet.getPort(),
								MSG_CREATE_ACCOUNT_REPLY, "", handler);
					} catch (Exception e) {
						log.warn(e, e);
						sendLoginReply(macKey, -3,
								e.getMessage(), packet, handler);
					}
					return;
				}
				// A request without a password is dropped with no reply; a null username goes on
				// to the user lookup.
				String username = StringUtil.getParam(controlInfo, "username");
				String password = StringUtil.getParam(controlInfo, "password");
				if (password == null) {
					return;
				}
				// The stored password is brought to plaintext before digesting: an "ENC:" value is
				// decrypted, and a plain value is saved back encrypted on this first login. The
				// digest of the plaintext must equal the digest the client sent, which
				// sendLoginRequest builds with the same PasswordDigest.
				User user = UserDao.findUserByName(username);
				String pwd = "";
				if (user != null) {
					String ecryptedPwd=user.getPassword();
					if(ecryptedPwd.startsWith("ENC:")){
						String _pwd=ecryptedPwd.substring(4);
						ecryptedPwd=DesEncrypter.getInstance().decrypt(_pwd);
					}else{
						user.setPassword("ENC:"+DesEncrypter.getInstance().encrypt(ecryptedPwd));
						HibernateHelper.merge(user);
					}
					pwd = PasswordDigest.getInstance().digest(ecryptedPwd);
				}
				// Listed usernames get code 0, the same reply as wrong credentials, so only the
				// server log tells the two cases apart.
				if (AccessControl.getInstance().isListed(username)
						|| (user == null || !password.equals(pwd))) {
					sendLoginReply(macKey, 0,
							"User name or Password error!", packet, handler);
					if (AccessControl.getInstance().isListed(username)) {
						log.warn("The blocked user(" + username
								+ ") want to login! System refused this request.");
					} else
						log.warn(username
								+ " want to login , but the password or user name  is wrong!");
					return;
				}

				// Same username from a different MAC. Without forcelogin the newcomer gets -1 with
				// the existing host; with forcelogin the old session is told -1 with the new
				// address, and it is removed only after a 500 ms pause.
				PeerInfo oldPeer = PeerInfo.findByName(username);
				if (oldPeer != null && !ByteUtil.isEqual(macKey, oldPeer.getMacAddress())) {
					if (!StringUtil.getBooleanParam(controlInfo,
							"forcelogin", false)) {
						sendLoginReply(macKey, -1,
								"loginnedIP=" + oldPeer.getHostName(), packet,
								handler);
						return;
					} else {
						sendLoginReply(oldPeer.getMacAddress(),
								-1, "loginnedIP="
								+ packet.getAddress(), null,
								oldPeer.getHandler());
						CommonUtils.sleepMillis(500L);
						PeerInfo.removePeer(oldPeer);
					}

				}
				// The license limit is checked only for a MAC that is not registered yet, so a
				// reconnecting MAC is not counted again. With getMaxClients() of 10 and 10 counted
				// peers, 10 > 9 and the login is refused with -4.
				if (PeerInfo.findByMac(macKey) == null) {
					if (PeerInfo.refreshCounts() > (LicenseManager.getInstance().getMaxClients() - 1)) {
						sendLoginReply(macKey,
								-4,
								"Server appears to be full", packet,
								handler);
						log
						.warn("Concurrent client number is more than license limitation."
								+ "Server can't let the user("
								+ username
								+ ") login.");
						return;
					}
				}
				PeerInfo peer = null;
				// Any existing entry for this MAC is dropped and a new one created, so no state
				// from an earlier session carries over.
				peer = PeerInfo.findByMac(macKey);
				if (peer != null) {
					PeerInfo.removePeer(peer);
				}
				peer = PeerInfo.getOrCreate(macKey);
				peer.setUserName(username);
				String privateIps = StringUtil
				.getParam(controlInfo, "privateips");
				String privatePort = StringUtil.getParam(controlInfo,
						"privateport");
				String natType = StringUtil.getParam(controlInfo, "nattype");

				String protocol = StringUtil
				.getParam(controlInfo, "protocol");

				// remoteHost and remotePort are the server address the client dialled: the server
				// adopts the host only when it has none, but takes the port on every login.
				String remoteHost = StringUtil.getParam(controlInfo, "remoteHost");
				String reomtePort = StringUtil.getParam(controlInfo, "remotePort");
				if (localInfo.getHostName() == null) {
					localInfo.setHostName(remoteHost);
				}
				localInfo.setRemotePortFromString(reomtePort);
				peer.setPrivateIps(privateIps);
				peer.setPrivatePortFromString(privatePort);
				peer.setNatTypeFromString(natType);
				peer.setRemark(version);
				peer.setProtocol(protocol);
				peer.setHandler(handler);
				peer.touch();
				peer.setRunning(true);
				// Parses the same body as a peer detail; publicport and privateport are parsed as
				// integers, so a request without them throws and the login stops at the outer
				// catch.
				savePeerStunInfo(macKey, controlInfo, packet);
				// Order after a successful login: reply 1 (sent by registry lookup, since packet
				// is null), session tracking, heartbeat with license values, ifconfig, the peer's
				// own detail, the peer list, and then notices to other peers and, in P2P mode, the
				// cluster.
				sendLoginReply(macKey, 1,
						"Login successfully!", null, handler);
				SessionTracker.onLogin(peer, user);
				sendHeartbeat(peer);
				sendIfconfigReply(macKey, username);
				replyPeerDetail(macKey, macKey);
				sendPeerListTo(localInfo, peer);

				notifyPeersOfChange(peer, true);
				if (VpnSettings.getInstance().isP2pMode()) {
					ClusterService.getInstance().notifyPeerStatus(peer, true);
				}

				if (log.isDebugEnabled()) {
					log.debug("Send login ok to:" + username);
				}
				if (log.isInfoEnabled()) {
					log.info(peer.getUserName() + " login successfully!");
					log.info("login from " + packet.getSocketAddress());
				}
				if(OsUtils.isMacOs()){
					CommandRunner.runCommand(false, "ping -c 1 "+peer.getPeerIp());
				}
			}

			// A server in mode 0 ignores senders that are not registered; in other modes the next
			// line creates an entry for any sender.
			if (!isKnownPeer(macKey) && localInfo.getMode() == 0) {
				return;
			}
			// Every accepted message refreshes the sender's activity through touch.
			PeerInfo peer = PeerInfo.getOrCreate(macKey);
			peer.touch();
			if (!localInfo.isClient()) {

				//如果是转发命令，则需要解释IP地址，然后再次发送IP地址
				if (isRelayType(type)) {
					// Relay types are forwarded to the targetvmac peer before the switch; the
					// switch has no case for them, so afterwards only the listeners see them.
					byte[] targetMac = MacGenerator.parseMac(StringUtil.getParam(
							controlInfo, "targetvmac"));
					forwardPacket(targetMac, packetData, type, packet);
				}
			}
			peer.getUserName();
			// Types with no case here, such as MSG_NAT_INFO or the challenge codes, still reach
			// the listeners below.
			switch (type) {
			// Only a client rebuilds its peer table from a peer list; a server ignores these.
			case MSG_ALL_PEERS://99
				if (localInfo.isClient()) {
					handlePeerList(controlInfo);
				}
				break;
			// The sender asks for the detail of queryvmac; replyPeerDetail sends it back to the
			// sender's registered address.
			case MSG_QUERY_STUN://101
				byte[] targetMac = MacGenerator.parseMac(StringUtil.getParam(
						controlInfo, "queryvmac"));
				replyPeerDetail(macKey, targetMac);

				break;
			// The detail is stored under the queried MAC, not the sender's MAC. In mode 1 the
			// first sender of a detail also becomes the local key bytes.
			case MSG_PEER_DETAIL://102
				targetMac = MacGenerator.parseMac(StringUtil.getParam(
						controlInfo, "queryvmac"));
				savePeerStunInfo(targetMac, controlInfo, packet);
				if (localInfo.getMode() == 1) {
					if (localInfo.getKeyBytes() == null) {
						localInfo.setKeyBytes(macKey);
					}
				}

				break;
			// The virtual IP is looked up by the username in the request body, not the name stored
			// for the sending peer.
			case MSG_IFCONFIG_REQUEST://103
				String username = StringUtil.getParam(controlInfo, "username");
				sendIfconfigReply(macKey, username);
				break;
			// Client side of address setup: the fields below are written into the local info and
			// then applied by the configure thread.
			case MSG_IFCONFIG_REPLY://104
				String peerIP = StringUtil.getParam(controlInfo, "virtualip");
				String netmask = StringUtil.getParam(controlInfo,
						"virtualnetmask");
				String virtualDnsIp = StringUtil.getParam(controlInfo,
						"vdnsip");
				String virtualGateway = StringUtil.getParam(controlInfo,
						"virtualgateway");

				// A missing mtu falls back to 1400, the same default the server sends when "mtu"
				// is not configured.
				int mtu=StringUtil.getIntParam(controlInfo,"mtu",1400);
				TunTap.getInstance().setMtu(mtu);

				// The metric is read only when a gateway is present; otherwise it stays 0 and
				// neither gateway nor metric is stored.
				int gatewayMetric = 0;
				if (virtualGateway != null) {
					gatewayMetric = StringUtil.getIntParam(controlInfo,
							"virtualmetric");
				}

				localInfo.setPeerAddress(peerIP);
				localInfo.setNetmask(netmask);
				if(virtualDnsIp!=null){
					localInfo.setVirtualDnsIp(virtualDnsIp);
				}
				if (virtualGateway != null) {
					localInfo.setVirtualGateway(virtualGateway);
					localInfo.setGatewayMetric(gatewayMetric);
				}

				String clientRouteList = StringUtil.getParam(controlInfo,
				"clientroutelist");

				// The route list arrives encrypted by sendIfconfigReply and is decrypted with the
				// same DesEncrypter before loading.
				if (clientRouteList != null) {
					clientRouteList =DesEncrypter.getInstance().decrypt(clientRouteList);
					VpnSettings.getInstance().loadRoutes(clientRouteList);
					log
					.info("Client received route parameters from server."
							+ "The configuration is:" + clientRouteList);
				}

				// The client stores the new address, the netmask under the "device" key on Windows
				// NT, and the route info so they are kept in ConfigStore.
				if (localInfo.isClient()) {
					ConfigStore.setString("localVirtualAddress", localInfo
							.getPeerIp());
					if(OsUtils.isWindowsNtFamily()){
						ConfigStore.setString("device", localInfo.getNetmask());
					}
					ConfigStore.setString("multiListener", localInfo.getRouteInfo());

				}
				// Started last, after every local field above has been set.
				NetworkConfigurator.getInstance().startConfigureThread();
				break;
			// A client applies the update; a server answers with its current timestamp (see
			// broadcastStatus).
			case MSG_PEER_STATUS://105
				if (localInfo.isClient()) {
					HeartbeatManager.processUpdate(controlInfo);
				} else {
					broadcastStatus(peer);
				}
				break;
			// Only clients act on heartbeats; a server receiving one just refreshes the peer
			// through the touch above.
			case MSG_HEARTBEAT:
				if (localInfo.isClient()) {
					long heartbeat = StringUtil.getLongParam(controlInfo,
							"heartbeat");

					// Values under 10000 ms are ignored. For heartbeat=30000 both thresholds
					// become 30 seconds.
					if (heartbeat >= 1000 * 10) {
						heartbeatInterval = heartbeat;
						heartbeatTimeout = heartbeat * 3;
						HeartbeatManager.getInstance().setThreshold(
								(int) heartbeatInterval / 1000);
						ConnectionManager.getInstance().setThreshold((int) heartbeatInterval / 1000);
					}
					// These keys are read with "," as the separator argument and default to basic,
					// 0, 0, true and 0 when absent.
					String licenseType = StringUtil.getStringParam(controlInfo,
							"licenseType", "basic", ",");
					VpnSettings.getInstance().setAccountType(licenseType);

					int downloadSpeed = StringUtil.getIntParam(controlInfo,
							"downloadspeed", 0, ",");
					int uploadSpeed = StringUtil.getIntParam(controlInfo,
							"uploadspeed", 0, ",");
					BandwidthThrottle.getInstance("download").setLimit(
							downloadSpeed);
					BandwidthThrottle.getInstance("upload").setLimit(uploadSpeed);
					boolean compression = StringUtil.getBooleanParam(
							controlInfo, "compression", true, ",");
					VpnSettings.getInstance().setTunnelEnabled(compression);
					long connectionLife = StringUtil.getLongParam(controlInfo,
							"connectionLife", 0L, ",");
					VpnSettings.getInstance().setHeartbeatTimeoutValue(connectionLife);
					// Only a positive connectionLife triggers this check: the time since the "et"
					// config value is compared with the limit. For et = now - 5000 and a limit of
					// 60000, 5000 < 60000 and state 1002 is raised. A missing "et" reads as "0",
					// giving the full current time in milliseconds, and a value that fails to
					// parse leaves elapsed at 0.
					if (connectionLife > 0L) {
						long elapsed = 0L;
						try {
							elapsed = System.currentTimeMillis()
									- Long.parseLong(ConfigStore.getStringOrDefault("et", "0"));
						} catch (Exception e) {
							// 忽略无效的时间值
						}
						if (elapsed < VpnSettings.getInstance().getHeartbeatTimeoutValue()) {
							VpnEvent.notifyState(1002);
						}
						// lifeRI defaults to 600000 and becomes the check interval used by the
						// route timestamp below.
						long lifeRI = StringUtil.getLongParam(controlInfo,
								"lifeRI", 600000L, ",");
						VpnSettings.getInstance().setCheckInterval(lifeRI);
					}
				}
				break;
			case MSG_LOGIN_REPLY://106
				// Login codes map to connection modes: 0 gives 2, -1 gives 6, -2 gives 7, -3 gives
				// 0 with status 12, -4 gives 8, -5 gives 4, and any other negative code gives 7.
				// Each of these returns, so listeners do not see failed replies.
				if (localInfo.isClient()) {
					String logincode = StringUtil.getParam(controlInfo, "logincode");
					if (logincode.equals("0")) {
						String msg = ResourceManager.getBundleString("vpn",
						"loginUserNameOrPasswordError");
						VpnSettings.getInstance().setConnectionMode(2);
						VpnEvent.fireStatus(10, -1, msg, null);
						localInfo.setPinned(false);
						localInfo.setRunning(false);
						return;
					} else if (logincode.equals("-1")) {
						String msg0 = ResourceManager.getBundleString("vpn",
						"loginAlreadyError");
						String loginnedIP = StringUtil.getParam(controlInfo,
						"loginnedIP");
						log.warn("The other address(IP):" + loginnedIP);
						VpnSettings.getInstance().setConnectionMode(6);
						VpnEvent.fireStatus(10, -1, msg0, null);
						return;
					} else if (logincode
							.equals("-2")) {
						String errorMessage = ResourceManager.getBundleString(
								"vpn", "versionError");
						String clientVersion = StringUtil.getParam(
								controlInfo, "version");
						String errorMessageTotal = errorMessage
						+ clientVersion;
						VpnSettings.getInstance().setConnectionMode(7);
						VpnEvent.fireStatus(10, -1, errorMessageTotal, null);
						return;
					} else if (logincode
							.equals("-3")) {
						String errorMessage = ResourceManager.getBundleString(
								"vpn", "createAccountFailed");
						String reason = StringUtil.getParam(controlInfo,
						"detailReason");

						if (reason != null) {
							if (reason.equals("userExist")) {
								errorMessage += "\n"
									+ ResourceManager.getBundleString("vpn",
											"userExist");
							} else if (reason.equals("subnetIPresourceExhausted")) {
								errorMessage += "\n"
									+ ResourceManager.getBundleString("vpn",
											"ipResourceExhausted");
							}
						}
						VpnSettings.getInstance().setConnectionMode(0);
						VpnEvent.fireStatus(12, -1, errorMessage, null);
						return;
					} else if (logincode.equals("-4")) {
						String errorMessage = ResourceManager.getBundleString(
								"vpn", "serverAppearsToBeFull");
						VpnSettings.getInstance().setConnectionMode(8);
						VpnEvent.fireStatus(10, -1, errorMessage, null);
						return;
					} else if (logincode
							.equals("-5")) {
						String errorMessage = ResourceManager.getBundleString(
								"vpn", "clientDeviceError");
						VpnSettings.getInstance().setConnectionMode(4);
						VpnEvent.fireStatus(10, -1, errorMessage, null);
						return;
					} else if (logincode.startsWith("-")) {
						// Unknown negative codes show the raw code and loginreason in the upgrade
						// message.
						String errorMsg = StringUtil.getParam(controlInfo,
						"loginreason");
						VpnSettings.getInstance().setConnectionMode(7);
						VpnEvent
						.fireStatus(10, -1, ResourceManager
								.getBundleString("vpn",
										"unknownErrorYoushouldUpgrade")
										+ "\ncode=" + logincode + "\nreason="
										+ errorMsg, null);
						return;
					}
					// Here the code is 1 or another value without a leading minus.
					if (localInfo.isPinned()) {
						log.warn("End P2P exchange.Use Center Server exchange");
					}
					// A reply that arrives while already running and unpinned is treated as a
					// repeat: it only clears the pinned flag and skips the session setup below.
					if (localInfo.isRunning()&& !localInfo.isPinned()) {
						localInfo.setPinned(false);
						break;
					}
					localInfo.setRunning(true);
					localInfo.setPinned(false);
					// The host name is cleared just before the reply's own detail is saved below.
					localInfo.setHostName(null);

					// The reply body ends with the server's buildPeerDetail, so this stores the
					// server's entry.
					savePeerStunInfo(macKey, controlInfo, packet);
					String newLocalAddress = StringUtil.getParam(controlInfo,
					"srcvirtualip");

					if (!localInfo.isEnabled()) {
						localInfo.setBandwidth(0);
					}
					VpnSettings.getInstance().setConnectionMode(1);// set session success
					// A route timestamp of 0 is backdated by one check interval; with 600000 it
					// becomes now - 600000.
					if (VpnSettings.getInstance().getRouteTimestamp()==0) {
						long checkInterval=VpnSettings.getInstance().getCheckInterval();
						VpnSettings.getInstance().setRouteTimestamp(
								System.currentTimeMillis() - checkInterval);
					}
					VpnEvent.notifyState(1);
					VpnEvent.notifyState(10);
					log.info("login ok ");
				}
				break;
			// A missing timestamp counts as 0, and a non-numeric one throws and is only logged by
			// the outer catch.
			case MSG_SYNC_REQUEST://107
				checkPeerAddress(peer, packet);
				// With notifications off, every sync request gets the full list.
				if (!VpnSettings.getInstance().isNotifyEnabled()) {
					if (DebugFlags.isVerbose()) {
						log.warn("现在只能访问服务器,所以可以全部同步:"
								+ peer.getUserName());
					}
					sendPeerListTo(null, peer);
				} else {
					String timestampString = StringUtil.getParam(controlInfo,
					"timestamp");
					long timestamp = 0;
					if (timestampString != null) {
						timestamp = Long.parseLong(timestampString);
					}
					// Equal timestamps get a status reply with no changes. When StatusTimer has no
					// change set for the client's timestamp (null), the full list is sent;
					// otherwise only the changes.
					if (timestamp == StatusTimer.getTimestamp()) {
						if (DebugFlags.isVerbose()) {
							log.info("状态一致:" + peer.getUserName());
						}
						broadcastStatus(peer);
					} else {
						String status = StatusTimer.getChangesSince(timestamp);
						if (status == null) {
							if (DebugFlags.isVerbose()) {
								log.info("给这个用户同步状态:" + peer.getUserName());
							}
							sendPeerListTo(null, peer);
						} else {
							if (DebugFlags.isVerbose()) {
								log.info("部分更新:" + peer.getUserName());
							}
							sendTimestampedStatus(peer, status);
						}
					}
				}

				break;
			// Only clients act on removals; the entry is found by username, not by targetvmac.
			case MSG_PEER_REMOVE://108
				if (localInfo.isClient()) {
					updatePeerPresence(controlInfo, false);
				}
				break;
			// Other peers are told before the entry is removed from the registry.
			case MSG_LOGOUT://127
				if (log.isInfoEnabled()) {
					log.info(peer.getUserName() + " logout.");
				}
				notifyPeersOfChange(peer, false);
				PeerInfo.removePeer(peer);
				break;
			}

			// The size is read once before the loop, and each handler gets the type, sender MAC,
			// text body, raw bytes and source packet.
			for (int i = 0, size = listeners.size(); i < size; i++) {
				listeners.get(i).onDatagram(type, macKey, controlInfo, packetData, packet);
			}
		} catch (Throwable t) {
			// Any failure while handling one message is logged here and does not reach the caller.
			log.error(t, t);
		}
	}
	// 日志中隐藏口令摘要
	private static String maskSecrets(String text) {
		// Null passes through unchanged.
		if (text == null) {
			return null;
		}
		// Replaces the password value up to the next comma: "username=a,password=xyz,remoteHost=h"
		// becomes "username=a,password=***,remoteHost=h".
		return text.replaceAll("password=[^,]*", "password=***");
	}
	/**
	 * Joins the addresses from AddressScanner with '#', leaving a trailing '#': two addresses a
	 * and b give "a#b#", and none gives "".
	 */
	public static String buildPeerList() {
		String peerList = "";
		List<String> clients = new ArrayList<String>();
		clients.add("127.0.0.1");
		List<String> addresses = AddressScanner.getLocalAddresses(clients);
		int size = addresses.size();
		for (int i = 0; i < size; i++) {
			peerList += addresses.get(i) + "#";
		}
		return peerList;
	}
	/**
	 * 客户端注销登录
	 */
	public static final void sendLogout() {
		// Sent to the resolved server address with no channel; the server answers the logout by
		// notifying other peers and removing the entry.
		PeerInfo local = PeerInfo.getLocalInfo();
		sendControlPacket(local, local.getResolvedAddress(), local.getServerPort(),
				MSG_LOGOUT, "", null);
	}
	public static final void updatePeerPresence(String controlInfo,
			boolean join) {
		// The username is needed only for removal; a join is looked up by targetvmac.
		String username = StringUtil.getParam(controlInfo, "username");
		// On join, only a MAC that is not registered triggers a detail query to the server. Parse
		// errors are logged and the message is ignored.
		if (join) {
			try {
				byte[] targetMac = MacGenerator.parseMac(StringUtil.getParam(
						controlInfo, "targetvmac"));
				if (PeerInfo.findByMac(targetMac) == null) {
					sendQueryVmac(targetMac);
				}
			} catch (Exception e) {
				log.error(e, e);
			}
		} else {
			PeerInfo toRemovePeer = PeerInfo.findByName(username);
			if (toRemovePeer != null) {
				PeerInfo.removePeer(toRemovePeer);
			}
		}
	}
	/**
	 * Server-side broadcast of a peer's arrival or departure to every other registered peer; does
	 * nothing when notifications are disabled.
	 */
	public static final void notifyPeersOfChange(PeerInfo updatedPeer,
			boolean join) {
		if (!VpnSettings.getInstance().isNotifyEnabled()) {
			return;
		}
		PeerInfo localInfo = PeerInfo.getLocalInfo();
		PeerInfo[] peers = PeerInfo.getAllPeers();
		if (join) {
			log.info("Notify all peers to add the peer:"
					+ updatedPeer.getUserName());
		} else {
			log.info("Notify all peers to remove the peer:"
					+ updatedPeer.getUserName());
		}
		for (PeerInfo peerInfo : peers) {
			// Empty slots and the local entry are skipped, as is the changed peer itself.
			if (peerInfo == null || peerInfo.isLocal()) {
				continue;
			}
			if (join) {
				if (updatedPeer.equals(peerInfo)) {
					continue;
				}
				// A peer that is not visible is never announced, in either direction.
				if (!updatedPeer.isVisible()) {
					continue;
				}

				replyPeerDetail(peerInfo.getMacAddress(), updatedPeer.getMacAddress());

			} else {
				if (updatedPeer.equals(peerInfo)) {
					continue;
				}
				if (!updatedPeer.isVisible()) {
					continue;
				}
				// The body carries both keys, but clients remove by username (see
				// updatePeerPresence).
				String controlInfo = "username="
					+ updatedPeer.getUserName() + "," + "targetvmac"
					+ "=" + updatedPeer.getMacString();
				sendControlPacket(localInfo, peerInfo.getRemoteAddress(),
						peerInfo.getRemotePort(), MSG_PEER_REMOVE,
						controlInfo, peerInfo.getHandler());
			}
		}
	}

	/**
	 * The version is appended so the server applies its version and upgrade checks to the request.
	 */
	public static final void sendCreateAccountRequest(Properties config) {
		PeerInfo local = PeerInfo.getLocalInfo();
		String controlInfo = StringUtil.toParamString(config)
		+ "version" + "="
		+ PeerInfo.getLocalInfo().getRemark();
		sendControlPacket(local, local.getResolvedAddress(), local.getServerPort(),
				MSG_CREATE_ACCOUNT_REQUEST, controlInfo, null);
	}
	public static final void sendUpdateAccountRequest(Properties config) {
		PeerInfo local = PeerInfo.getLocalInfo();
		String controlInfo = StringUtil.toParamString(config)
		+ "version" + "="
		+ PeerInfo.getLocalInfo().getRemark();
		sendControlPacket(local, local.getResolvedAddress(), local.getServerPort(),
				MSG_UPDATE_ACCOUNT_REQUEST, controlInfo, null);
	}
	/**
	 * The body holds the local address list and NAT type; this class has no case for MSG_NAT_INFO,
	 * so on receipt only listeners handle it.
	 */
	public static final void sendNatInfo() {
		PeerInfo info = PeerInfo.getLocalInfo();
		String controlInfo = "privateips" + "=" + buildPeerList() + "," +
				"nattype" + "=" +
				info.getNatType();
		sendControlPacket(info, info.getResolvedAddress(), info.getServerPort(), MSG_NAT_INFO,
				controlInfo, null);
	}
	public static final void sendLogin() {
		sendLoginRequest(false);
	}
	/**
	 * In cluster mode a node is chosen first and written into ConfigStore and the local info; if
	 * no node is found, or the lookup fails, nothing is sent.
	 */
	public static final void sendLoginRequest(boolean isForce) {
		PeerInfo local = PeerInfo.getLocalInfo();
		if (VpnSettings.getInstance().isCluster()) {
			try {
				NodeInfo node = NodeSelector.getInstance().selectNode(
						local.getUserName(), false, null);
				if (node == null) {
					log.warn("Can't get VPN server node.");
					return;
				}
				String remoteHost = node.getIp();
				int remotePort = node.getPort();
				ConfigStore.setString("remoteHost", remoteHost);
				ConfigStore.setString("remotePort", remotePort + "");
				local.setDnsName(remoteHost);
				local.setServerPort(remotePort);
			} catch (Exception e) {
				log.warn("Can't get VPN server node.");
				log.error(e, e);
				return;
			}
		}
		// An empty password or an unresolved server address stops the login before any packet is
		// built.
		if (local.getPassword().equals("")) {
			log.warn("The password is empty.");
			return;
		}
		if (local.getResolvedAddress() == null) {
			log.warn("The remote server address is empty.");
			return;
		}
		log.info("Send login request to server:"
				+ local.getResolvedAddress().getHostAddress() + "/"
				+ local.getServerPort());
		// Only the digest is sent, and the server compares it with its own digest of the stored
		// password.
		String password = PasswordDigest.getInstance().digest(local.getPassword());
		// Ends with the local peer detail, so the server can store publicport, privateport, NAT
		// type and OS fields through savePeerStunInfo.
		String controlInfo = "username=" + local.getUserName() + ","
		+ "password" + "=" + password + ","
		+ "remoteHost" + "="
		+ local.getResolvedAddress().getHostAddress() + ","
		+ "forcelogin" + "=" + isForce + ","
		+ "remotePort" + "=" + local.getServerPort()
		+ "," + "privateips" + "=" + buildPeerList()
		+ "," + buildPeerDetail(local);
		sendControlPacket(local, local.getResolvedAddress(), local.getServerPort(),
				MSG_LOGIN_REQUEST, controlInfo, null);
	}
	/**
	 * Only the first 2 bytes of controlPrefix are compared at the given offset.
	 */
	public static final boolean verifyPrefix(byte[] data, int offset) {
		return ByteUtil.regionMatches(data, offset, controlPrefix, 0, 2);
	}
	/**
	 * A null value and "simple" give 1, "stun" gives 2, and any other string gives 0.
	 */
	public static final int parseNatType(String value) {
		if (value == null) {
			return 1;
		} else if (value.equals("stun")) {
			return 2;
		} else if (value.equals("simple")) {
			return 1;
		}
		return 0;
	}
	/**
	 * Serializes a peer into the keys that savePeerStunInfo reads back. Null fields appear as the
	 * text "null" through string concatenation.
	 */
	private final static String buildPeerDetail(PeerInfo peerInfo) {
		String controlInfo = "virtualip"+"=" + peerInfo.getPeerIp() + ","
		+ "username"+"=" + peerInfo.getUserName() + ","
		+ "publichost"+"=" + peerInfo.getHostName() + ","
		+ "publicport"+"=" + peerInfo.getRemotePort() + ","
		+ "privateips"+"=" + peerInfo.getPrivateIps() + ","
		+ "privateport"+"=" + peerInfo.getPrivatePort() + ","
		+ "nattype"+"=" + peerInfo.getNatType() + ","
		+ "version"+"=" + PeerInfo.getLocalInfo().getRemark() + ","
		+ "os.name"+"=" + peerInfo.getOsName() + ","
		+ "os.version"+"=" + peerInfo.getOsVersion() + ","
		+ "protocol"+"=" + peerInfo.getProtocol();
		// bridgeip is added only for a non-client peer, and only while the local info is
		// authenticated; savePeerStunInfo marks a peer authenticated when it is present.
		if (!peerInfo.isClient()) {
			if (PeerInfo.getLocalInfo().isAuthenticated()) {
				controlInfo += ",bridgeip=" + peerInfo.getBridgeIp();
			}
		}
		// mode=0 marks a server-side peer and mode=1 a client, which decides how savePeerStunInfo
		// picks the public address.
		if (!peerInfo.isClient()) {
			controlInfo += ",mode=0";
		} else {
			controlInfo += ",mode=1";
		}
		return controlInfo;
	}
	/**
	 * Empty body; the server answers with its current status timestamp.
	 */
	public static final void sendPeerStatusRequest() {
		PeerInfo local = PeerInfo.getLocalInfo();
		sendControlPacket(local, local.getResolvedAddress(), local.getServerPort(),
				MSG_PEER_STATUS, "",
				null);
	}

	/**
	 * Passing null makes the body "timestamp=<current>,null", so the client gets only the
	 * timestamp.
	 */
	private static final void broadcastStatus(PeerInfo peer) {
		sendTimestampedStatus(peer, null);
	}
	/**
	 * The timestamp is the server's current StatusTimer value, placed before the change text.
	 */
	private static final void sendTimestampedStatus(PeerInfo peer, String status) {
		sendControl(peer.getRemoteAddress(), peer
				.getRemotePort(), MSG_PEER_STATUS, "timestamp="
				+ StatusTimer.getTimestamp() + "," + status, peer
				.getHandler());
	}




	//以下为控制协议及数据协议处理的核心部分
	/* -----------raw udp packet writing ------------ */

	public static final void enqueueRawPacket(byte[] datagram, int protocol,
			int port, byte[] targetAddress) {
		// The raw packet is only queued here; RawPacketQueue does the sending.
		RawPacketQueue.getInstance().submit(
				new RawPacket(datagram, protocol, port, targetAddress));
	}



	/* ------------- control sending ------------- */

	public static final byte[] sendControl(InetAddress address, int port,
			int messageType, String body, PacketChannel packet)
			  {
		// Uses the local info as sender, since buildControlPacket fills in a null sender.
		return sendControlPacket(null, address, port, messageType, body, packet);
	}

	/**
	 * True for the probe, probe reply and relay-request codes and for 129; the server forwards
	 * these to targetvmac.
	 */
	public static boolean isRelayType(int type) {
		if (type == MSG_P2P_PROBE_REPLY || type == MSG_P2P_PROBE
				|| type == MSG_P2P_RELAY_REQUEST||type==MSG_RESERVED_129) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Passing no source packet means no preferxnat fields are added.
	 */
	public static final void sendRelay(byte[] targetMac, byte[] bytes)
			  {
		forwardPacket(targetMac, bytes, MSG_RELAY, null);
	}

	/**
	 * Sends bytes to a registered peer's address through its handler. For probe and probe-reply
	 * messages that came with a source packet, the sender's observed IP and port are inserted at
	 * byte 8 and sending starts at byte 8, so the first 8 bytes are left out.
	 */
	private static final void forwardPacket(byte[] targetMac, byte[] bytes,
			int messageType, DatagramPacket packet)
	 {
		PeerInfo peer = PeerInfo
		.findByMac(targetMac);

		// Unknown or stopped targets are dropped without notice.
		if (peer == null)
			return;
		if (!peer.isRunning()) {
			return;
		}
		int offset = 0;

		if (packet != null
				&& (messageType == ControlProtocol.MSG_P2P_PROBE_REPLY || messageType == ControlProtocol.MSG_P2P_PROBE)) {
			offset = 8;
			bytes = ByteUtil.insertAt(bytes,
					(",preferxnatip=" + packet.getAddress().getHostAddress() + ",preferxnatport=" + packet
							.getPort()).getBytes(), offset);

		}
		// A copy is handed to UdpSender, so later changes to bytes do not affect what is sent.
		UdpSender.send(bytes.clone(), offset, bytes.length
				- offset, peer.getRemoteAddress(),
				peer.getRemotePort(), peer.getHandler());
		if (log.isDebugEnabled())
			log.debug("Ready to C2C control infor: remote address"
					+ peer.getRemoteAddress() + " remote port:"
					+ peer.getRemotePort() + "\n" + new String(bytes));
	}





	/**
	 * Layout: prefix, 4-byte type, then "srcvmac=<mac>,srcvirtualip=<ip>,controlsn=<n>," and the
	 * caller's text. Every call takes a new sequence number, so two builds of the same message are
	 * not treated as duplicates by the receiver.
	 */
	public static final byte[] buildControlPacket(PeerInfo local, int messageType,
			String controlString) {
		// A null sender means the local info.
		if (local == null) {
			local = PeerInfo.getLocalInfo();
		}
		// Without a MAC no packet is built, and no sequence number is used.
		if (local.getMacAddress() == null)
			return null;
		String formatedMac = MacGenerator.formatMac(local.getMacAddress());
		String data = "srcvmac" + "=" + formatedMac + ","
		+ "srcvirtualip" + "=" + local.getPeerIp()
		+ ",controlsn=" + nextSequence() + ","
		+ (controlString == null ? "" : controlString);
		// The text is encoded with the platform default charset, matching how handleControlMessage
		// decodes it.
		return ByteUtil.concat(controlPrefix, ByteUtil.concat(ByteUtil
				.toBytes(messageType), data.getBytes()));
	}

	/**
	 * build control packet and send it
	 *
	 * @param channel
	 *            the channel to send the packet with
	 * @return 不含前8个0字节的控制包，本地MAC为空时返回null
	 */
	public static final byte[] sendControlPacket(PeerInfo local, InetAddress remoteAddress,
			int port, int messageType, String controlString, PacketChannel channel) {

		byte[] pkt = buildControlPacket(local, messageType, controlString);
		if (pkt != null) {
			int offset=8;

			// Eight zero bytes are placed in front and UdpSender is given offset 8 and pkt.length,
			// so only the control packet itself falls in the sent range.
			byte[] packetWithOffset = ByteUtil.concat(new byte[offset], pkt);
			if (log.isDebugEnabled()) {
				log.debug("Ready to send control info:\ntype:" + messageType
						+ " remote address" + remoteAddress + " remote port:"
						+ port + "\n" + maskSecrets(controlString));
			}
			UdpSender.send(packetWithOffset, offset, pkt.length, remoteAddress,
					port, channel);
			return pkt;
		}
		if (log.isDebugEnabled())
			log.debug("the local mac is null");
		return null;
	}

	/**
	 * Sends the timestamp handlePeerList stored after the last complete list, letting the server
	 * choose between no changes, changes only, or a full list.
	 */
	public static final void sendSyncRequest() {
		if (log.isDebugEnabled()) {
			log.debug("send sendRequest All Peers");
		}
		PeerInfo local = PeerInfo.getLocalInfo();
		sendControlPacket(local, local.getResolvedAddress(), local.getServerPort(),
				MSG_SYNC_REQUEST, "timestamp="
				+ VpnSettings.getInstance().getSyncTimestamp(), null);
	}

	/**
	 * Sent by the server after login. The keys map to license values: downloadspeed to
	 * getMaxSessions, uploadspeed to getMaxClients, connectionLife to getTrialLimit, lifeRI to
	 * getGraceLimit, compression to isOptionThree, and licenseType to the edition. The client
	 * feeds them into throttles and settings.
	 */
	public static final void sendHeartbeat(PeerInfo peer) {


		if (log.isDebugEnabled()) {
			log.debug("Send control request.");
		}
		PeerInfo local = PeerInfo.getLocalInfo();
		String controlInfo = "heartbeat" + "=" + heartbeatInterval;
		controlInfo += ",downloadspeed="
			+ LicenseManager.getInstance().getMaxSessions()
			+ "," + "uploadspeed" + "="
			+ LicenseManager.getInstance().getMaxClients()
			+ "," + "connectionLife" + "="
			+ LicenseManager.getInstance().getTrialLimit()
			+ "," + "lifeRI" + "="
			+ LicenseManager.getInstance().getGraceLimit()
			+ "," + "compression" + "="
			+ LicenseManager.getInstance().isOptionThree()
			+ "," + "licenseType" + "="
			+ LicenseManager.getInstance().getLicense()
			.getEdition();
		sendControlPacket(local, peer.getRemoteAddress(), peer
				.getRemotePort(), MSG_HEARTBEAT, controlInfo, peer
				.getHandler());
	}

	public static final void sendIfconfigRequest() {
		if (log.isDebugEnabled()) {
			log.debug("Send ifconfig request.");
		}
		PeerInfo local = PeerInfo.getLocalInfo();
		String content = "username"+"=" + local.getUserName();
		sendControlPacket(local, local.getResolvedAddress(), local.getServerPort(),
				MSG_IFCONFIG_REQUEST, content, null);
	}
	/**
	 * Server-side reply with the virtual network settings; an unregistered MAC gets nothing.
	 */
	public static final void sendIfconfigReply(byte[] macKey, String username) {

		if (log.isDebugEnabled()) {
			log.debug("Send ifconfig reply.");
		}
		PeerInfo peer = PeerInfo.findByMac(macKey);

		if (peer == null)
			return;
		// The peer's virtual IP is taken from the stored user record and saved on the peer before
		// the reply is built.
		String virtualIp = UserDao.findUserByName(username).getIp();
		peer.setPeerIp(virtualIp);

		// The netmask, DNS IP and gateway come from the server's own local info, and mtu from the
		// "mtu" setting with 1400 as default.
		String controlInfo =
			"virtualip"+"=" + peer.getPeerIp() + ","
				+ "virtualnetmask" + "="
				+ PeerInfo.getLocalInfo().getNetmask() + ","
				+ "vdnsip" + "="
				+ PeerInfo.getLocalInfo().getVirtualDnsIp() + ","
				+ "mtu" + "="
				+ ConfigStore.getStringOrDefault("mtu", "1400")
				+ ",";

		// The metric sent with the gateway is the local info's getFailureCount value.
		if (PeerInfo.getLocalInfo().getVirtualGateway() != null) {
			controlInfo += "virtualgateway" + "="
					+ PeerInfo.getLocalInfo().getVirtualGateway();
			controlInfo += "," + "virtualmetric"+"="
					+ PeerInfo.getLocalInfo().getFailureCount();
		}
		String clientRoute = ConfigStore.getStringOrDefault(
				"clientRoute", "");
		// A configured client route is encrypted here and decrypted by the client's IFCONFIG_REPLY
		// handling.
		if (!clientRoute.equals("")) {
			clientRoute =DesEncrypter.getInstance().encrypt(clientRoute);
			controlInfo += "," + "clientroutelist" + "="
					+ clientRoute;
		}
		sendControl(peer.getRemoteAddress(),
				peer.getRemotePort(), MSG_IFCONFIG_REPLY, controlInfo,
				peer.getHandler());
	}
	public static final String getClientRoute() {
		return null;
	}
	/**
	 *
	 * @param channel:
	 *            the channel in order to sending the LOGIN_REPLY back.
	 */
	public static final void sendLoginReply(byte[] macKey, int code,
			String message, DatagramPacket packet, PacketChannel channel) {
		// With a source packet the reply goes to the packet's address; without one the peer is
		// looked up by MAC. If both are missing nothing is sent.
		PeerInfo peer = null;
		if (packet == null) {
			peer = PeerInfo.findByMac(macKey);
		}
		if (peer == null && packet == null)
			return;

		String controlInfo =
			"logincode"+"=" + code + "," + "loginreason"
			+ "=" + message + "," + message + ","
			+ buildPeerDetail(PeerInfo.getLocalInfo());

		if (peer != null) {
			sendControl(peer.getRemoteAddress(), peer.getRemotePort(),
					MSG_LOGIN_REPLY, controlInfo, channel);
		} else {
			sendControl(packet.getAddress(), packet.getPort(),
					MSG_LOGIN_REPLY, controlInfo, channel);
		}
		if (log.isDebugEnabled()) {

			log.debug("Send login reply.\n" + "controlInfo:"
					+ controlInfo);
		}
	}
	/**
	 * With notifications on, the peer list is sent in pages from getMacBatches: three batches with
	 * 250 peers give "pages=1/3/250", "pages=2/3/250", "pages=3/3/250", and only the last page
	 * gets a timestamp in front. With notifications off, a single unpaged list holds just the
	 * receiver and the local MAC.
	 */
	public static final void sendPeerListTo(PeerInfo localInfo, PeerInfo peer) {
		if (localInfo == null) {
			localInfo = PeerInfo.getLocalInfo();
		}
		if (VpnSettings.getInstance().isNotifyEnabled()) {
			List<String> allPeerList = PeerInfo.getMacBatches();
			int pageCount = allPeerList.size();
			// A local counter that hides the static pageIndex, which belongs to the client-side
			// reassembly.
			int pageIndex = 1;
			boolean isLast = false;
			for (String allPeers : allPeerList) {
				if (pageIndex == pageCount) {
					isLast = true;
				}
				String controlInfo = "pages"+"=" + pageIndex
				+ "/" + pageCount + "/"
				+ PeerInfo.refreshCounts() + ","
				+ "allpeers" + "=" + allPeers;
				if (isLast) {
					controlInfo = "timestamp"+"="
					+ StatusTimer.getTimestamp() + "," + controlInfo;
				}
				if (DebugFlags.isVerbose()) {
					log.info("send all peers info:" + controlInfo);
					log.info("send all peers to:" + peer.getUserName());
				}
				sendControlPacket(localInfo, peer
						.getRemoteAddress(), peer.getRemotePort(),
						MSG_ALL_PEERS, controlInfo, peer
						.getHandler());
				pageIndex++;
				if (log.isDebugEnabled()) {
					log.debug("Send push info:" + controlInfo);
				}
			}
		} else {
			String allPeers = MacGenerator.formatMac(peer.getMacAddress())
			+ "#"
			+ MacGenerator.formatMac(localInfo.getMacAddress());
			String controlInfo = "allpeers"+"=" + allPeers;
			sendControlPacket(localInfo, peer.getRemoteAddress(), peer
					.getRemotePort(), MSG_ALL_PEERS, controlInfo, peer
					.getHandler());
			if (log.isDebugEnabled()) {
				log.debug("Send push info:" + controlInfo);
			}
		}

	}

	/**
	 * Client side: the next page number expected, counting from 1.
	 */
	private static int pageIndex;
	/**
	 * MACs gathered across pages until a list is complete or reassembly is reset.
	 */
	private static List<String> receivedMacs;

	/**
	 * Synchronized because the paging fields are shared across calls. Rebuilds the full peer list
	 * from one or more MSG_ALL_PEERS messages: every MAC in a page is queried or refreshed, and
	 * once a list is complete, registered peers missing from it are removed.
	 */
	private static synchronized void handlePeerList(String controlInfo) {
		boolean clear = false;
		boolean receivedAll = false;

		String allPeers = StringUtil.getParam(controlInfo, "allpeers");
		if (allPeers == null) {
			log.warn("no macs info");
			return;
		}

		String macs[] = allPeers.split("#");
		if (DebugFlags.isVerbose()) {
			log.info("客户端收到mac的数量:" + macs.length);
		}
		String pagesString = StringUtil.getParam(controlInfo, "pages");
		// No pages key means the whole list came in one message and is complete.
		if (pagesString == null) {
			receivedAll = true;
			for (String m : macs) {
				receivedMacs.add(m);
			}
		} else {
			String[] pages = pagesString.split("/");
			// Fewer than three "/"-separated parts stops processing of this page; a non-numeric
			// part throws out of the method.
			if (pages.length < 3) {
				log
				.error("The pages information array length should be 3. PageString:"
						+ pagesString);
				return;
			}
			int index = Integer.parseInt(pages[0]);
			int pageCount = Integer.parseInt(pages[1]);
			int countMac = Integer.parseInt(pages[2]);
			if (DebugFlags.isVerbose()) {
				log.info("The page info:" + index + "/" + pageIndex
						+ "/" + pageCount + "/" + countMac);
			}
			// A stale counter beyond the announced page count starts over at 1.
			if (pageIndex > pageCount) {
				pageIndex = 1;
			}
			// A page out of sequence is not added and resets the gathered list at the end, but its
			// MACs are still queried or refreshed below.
			if (index == pageIndex) {
				for (String m : macs) {
					receivedMacs.add(m);
				}
			} else {
				clear = true;
				log.warn("The page sequence is not correct:" + index
						+ "/" + pageIndex);
				log.warn("the information:" + controlInfo);
			}
			// Completion is judged on the last page only. With "pages=2/2/150" and 150 gathered
			// MACs the list is complete and its timestamp kept; with 149 the list is reset and
			// nothing is pruned.
			if (pageIndex == pageCount) {
				if (receivedMacs.size() == countMac) {
					if (DebugFlags.isVerbose()) {
						log.info("已经接收到 所有peer信息");
					}
					receivedAll = true;
					String timestampString = StringUtil.getParam(controlInfo, "timestamp");
					if(timestampString!=null){
						VpnSettings.getInstance().setSyncTimestamp(timestampString);
					}
				} else {
					if (DebugFlags.isVerbose()) {
						log.info("收到信息不完整:" + receivedMacs.size() + "/"
								+ countMac);
					}
					clear = true;
				}
			}
			// Advances to the next expected page, wrapping back to 1 after the last.
			pageIndex++;
			if (pageIndex > pageCount) {
				pageIndex = 1;
			}
		}

		// Blank entries are skipped; unknown MACs are queried from the server and known ones
		// refreshed.
		for (String macString : macs) {
			if(macString.trim().equals(""))
				continue;
			try {
				byte[] mac = MacGenerator.parseMac(macString);
				PeerInfo p = PeerInfo.findByMac(mac);
				if (p == null) {
					sendQueryVmac(mac);
				} else {
					p.touch();
				}
			} catch (Exception e) {
				log.error(e, e);
			}

		}

		// Pruning runs only after a complete list, and entries with link type 1 are kept even when
		// absent.
		if (receivedAll) {
			PeerInfo[] array = PeerInfo.getAllPeers();
			for (int i = 0; i < array.length; i++) {
				PeerInfo peerInfo = array[i];
				if (peerInfo != null) {
					byte[] mac = peerInfo.getMacAddress();
					String peerMac = MacGenerator.formatMac(mac);
					boolean found = false;
					for (String m : receivedMacs) {
						if (peerMac.equals(m)) {
							found = true;
							break;
						}
					}
					if (!found) {
						if(peerInfo.getLinkType()!=1){
							PeerInfo.removePeer(peerInfo);
						}
					}
				}
			}
			clear = true;
		}

		// After a complete list or a sequence error, the gathered MACs and page counter start
		// over.
		if (clear) {
			receivedMacs.clear();
			pageIndex = 1;
		}
	}

	/**
	 * 查询指定虚拟MAC的穿越信息
	 *
	 * @param targetVmac
	 */
	public static final void sendQueryVmac(byte[] targetVmac) {
		// Nothing is sent until the local info is running, so peers seen before login are not
		// queried.
		if (!PeerInfo.getLocalInfo().isRunning()) {
			return;
		}
		PeerInfo local = PeerInfo.getLocalInfo();
		String controlInfo = "queryvmac" + "="
		+ MacGenerator.formatMac(targetVmac);
		sendControlPacket(local, local.getResolvedAddress(), local.getServerPort(),
				MSG_QUERY_STUN, controlInfo, null);
		if (log.isDebugEnabled()) {
			log.debug("Send stun infor request." + "controlString:"
					+ controlInfo);
		}
	}

	/**
	 * Sends the detail of targetMac to the peer registered under macKey. If either is unknown
	 * nothing is sent, and in P2P mode the cluster is asked about the target instead.
	 */
	public static final void replyPeerDetail(byte[] macKey,
			byte[] targetMac)  {
		PeerInfo peerInfo = null, queryPeerInfo = null;
		queryPeerInfo = PeerInfo.findByMac(targetMac);
		peerInfo = PeerInfo.findByMac(macKey);
		if (peerInfo == null || queryPeerInfo == null) {
			if (log.isDebugEnabled()) {
				log.debug("Send stun infor error.\n" + "peerInfo:"
						+ peerInfo + "\n" + "queryPeerInfo:"
						+ queryPeerInfo);
			}
			if (VpnSettings.getInstance().isP2pMode()) {
				ClusterService.getInstance().queryPeer(targetMac);
			}
			return;
		}
		if (queryPeerInfo == null) {
			return;
		}
		if (peerInfo != null) {
			// The reply repeats queryvmac so the receiver stores the detail under that MAC.
			String detail = buildPeerDetail(queryPeerInfo);
			String controlInfo = "queryvmac" + "="
			+ MacGenerator.formatMac(targetMac) + ","
			+ detail;
			sendControl(peerInfo.getRemoteAddress(), peerInfo
					.getRemotePort(), MSG_PEER_DETAIL, controlInfo,
					peerInfo.getHandler());
			if (log.isDebugEnabled()) {
				log.debug("Send peer detail infor reply.\n"
						+ "controlInfo:" + controlInfo);
			}
		}

	}

	/**
	 * Stores a peer detail body under macKey, or into the local info when the body describes the
	 * local user. A client that is not running ignores it. A missing or non-numeric publicport or
	 * privateport throws to the caller.
	 */
	private static final void savePeerStunInfo(byte[] macKey,
			String controlInfo, DatagramPacket packet) throws Exception {
		PeerInfo local = PeerInfo.getLocalInfo();
		if (!local.isRunning() && local.isClient()) {
			return;
		}
		boolean isLocal = false;
		// The name decides whether the detail describes this node: a match with the local user
		// name, or an existing local entry under this MAC, selects the local info.
		String userName = StringUtil.getParam(controlInfo, "username");
		int mode = StringUtil.getIntParam(controlInfo, "mode");
		if (userName.equals(local.getUserName())) {
			isLocal = true;
		}
		PeerInfo oldPeerInfo = PeerInfo.findByMac(macKey);
		if (oldPeerInfo != null) {
			if (oldPeerInfo.isLocal() && !isLocal) {
				log.warn("The local user name is empty!");
				isLocal = true;
			}
		} else {
			// For a MAC that is not registered, any entry holding the same username is removed
			// first, so one name maps to one MAC.
			if (userName != null) {
				PeerInfo namedPeer = PeerInfo.findPeerByName(userName);
				if (namedPeer != null) {
					PeerInfo.removePeer(namedPeer);
				}
			}
		}

		boolean canSave = true;
		// With the proxy on, a listed user in mode 1 is stored only when it is the local user and
		// has a non-empty name.
		if (VpnSettings.getInstance().isProxyEnabled()) {
			if (AccessControl.getInstance().isListed(userName)) {
				if (mode == 1) {
					if (!isLocal) canSave = false;
					else{
						if(userName==null||userName.equals("")){
							canSave = false;
						}
					}
				}


			}
		}

		if (!canSave) {
			return;
		}
		String publicHost = StringUtil.getParam(controlInfo, "publichost");
		String peerIp = StringUtil.getParam(controlInfo,
		"virtualip");

		int publicPort = Integer.parseInt(StringUtil.getParam(controlInfo,
		"publicport"));
		String privateIps = StringUtil.getParam(controlInfo,
		"privateips");
		int privatePort = Integer.parseInt(StringUtil.getParam(controlInfo,
		"privateport"));
		String natType = StringUtil.getParam(controlInfo, "nattype");
		String protocol = StringUtil.getParam(controlInfo, "protocol");
		String bridgeIp = StringUtil
		.getParam(controlInfo, "bridgeip");

		String osName = StringUtil
		.getParam(controlInfo, "os.name");
		String osVersion = StringUtil.getParam(controlInfo, "os.version");
		if (log.isDebugEnabled()) {

			log.debug("save stun infor./" + controlInfo + "/");
		}
		// A client ignores details whose publichost is missing, empty or the text "null" that
		// buildPeerDetail writes for a null host.
		if (VpnSettings.getInstance().isClient() && (publicHost == null || publicHost.equals("") || publicHost.equals("null"))) {
			return;
		}
		PeerInfo peerInfo;
		// The local detail marks the local info with link type 1.
		if (isLocal) { // local info saving
			peerInfo = local;
			peerInfo.setLinkType(1);
		} else {
			peerInfo = PeerInfo.findByMac(macKey);
			// An existing remote entry with link type 1 is only refreshed, not overwritten.
			if (peerInfo != null&& peerInfo.getLinkType()==1) {
				peerInfo.touch();
				return;
			}
			if (peerInfo == null) {//没找到对应的数据，创建一个
				peerInfo = PeerInfo.getOrCreate(macKey);
			}
		}
		peerInfo.setUserName(userName);
		peerInfo.setPeerAddress(peerIp);
		if (osName != null) {
			peerInfo.setOsName(osName);
		}
		if (osVersion != null) {
			peerInfo.setOsVersion(osVersion);
		}
		// For a client peer seen by a client, the reported public host and port are used, and the
		// local entry takes the host only when it has no address yet.
		if (mode == 1 && VpnSettings.getInstance().isClient()) {
			if (peerInfo.isLocal()) {
				if (peerInfo.getRemoteAddress() == null) {
					peerInfo.setHostName(publicHost);
				}
			} else {
				peerInfo.setHostName(publicHost);
			}
			peerInfo.setRemotePort(publicPort);
		}
		else {
			// Otherwise, with proxyType 0 the address is the packet's source; with any other
			// proxyType it is the server's address and port.
			if (ConfigStore.getInt("proxyType", 0) == 0) {
				peerInfo.setHostName(packet.getAddress().getHostAddress());//remote ip
				peerInfo.setRemotePort(packet.getPort());
			} else {
				peerInfo.setHostName(local.getResolvedAddress().getHostAddress());
				peerInfo.setRemotePort(local.getServerPort());
			}
			if (log.isDebugEnabled()) {
				log.debug("peerInfo.setPublicPort:" + peerInfo.getRemotePort());
			}
			peerInfo.setMode(mode);
			// On a client, a server-side (mode 0) detail becomes the local info in VpnSettings.
			if (VpnSettings.getInstance().isClient()&& mode==0) {
				VpnSettings.getInstance().setLocalInfo(peerInfo);
			}
			if (AccessControl.getInstance().isListed(peerInfo.getUserName())&&peerInfo.isClient()) {
				peerInfo.setHidden(true);
			}
			peerInfo.setLinkType(1);
			// bridgeip decides the authenticated flag, matching buildPeerDetail, which adds it
			// only while authenticated.
			if (bridgeIp == null) {
				peerInfo.setAuthenticated(false);
			} else {
				peerInfo.setAuthenticated(true);
				peerInfo.setBridgeIp(bridgeIp);
			}

		}
		// Address, NAT and protocol fields are written only for remote peers; the local info keeps
		// its own.
		if (!peerInfo.isLocal()) {
			peerInfo.setMacAddress(macKey);
			peerInfo.setPrivateIps(privateIps);
			peerInfo.setPrivatePort(privatePort);
			peerInfo.setNatTypeFromString(natType);
			peerInfo.setProtocol(protocol);
			peerInfo.touch();

			if (AccessControl.getInstance().isListed(peerInfo.getUserName())&&peerInfo.isClient()) {
				peerInfo.setHidden(true);
			}
			// A handshake thread starts only for an enabled client peer that is not directly
			// linked and whose link type is not 1.
			if (!peerInfo.isDirectLink()) {
				if(peerInfo.getLinkType()!=1){
					if (peerInfo.isClient() && peerInfo.isEnabled()) {
						HandshakeManager.getInstance().startHandshakeThread(peerInfo);
					}
				}
			}
		}

		// On Linux and macOS, each remote peer's virtual IP is pinged after saving.
		if (OsUtils.isLinux() || OsUtils.isMacOs()) {
			if (!peerInfo.isLocal()) {
				MacGenerator.ping(peerInfo.getPeerIp(), 2000L);
			}
		}
		// Each save that gets this far raises state 7 and then state 3.
		VpnEvent.notifyState(7);
		VpnEvent.notifyState(3);
	}


}
