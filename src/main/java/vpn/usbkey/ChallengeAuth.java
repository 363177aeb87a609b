/*
 * Runs a USB-dongle challenge–response login, with the server and client roles both handled in one
 * singleton that is driven by handleMessage. A server that gets traffic from an unknown peer
 * replies MSG_CHALLENGE_REQUIRED. The client then sends its dongle user name, and the server
 * answers with a dongle-generated random, which it also stores on the user's UsbBinding. The
 * client encrypts that random with its own dongle and sends the answer back. The server checks the
 * answer under UsbKeyStore.lock and replies with a yes or no result. On yes the client marks its
 * dongle authenticated and sends a login.
 */
package vpn.usbkey;

import app.i18n.ResourceManager;

import ixsano.PacketChannel;

import com.elviro.common.StringUtil;
import com.elviro.common.encrypt.TextCodec;
import com.elviro.vpn.common.ConfigStore;
import com.elviro.vpn.common.ControlProtocol;
import com.elviro.vpn.common.EventDispatcher;
import com.elviro.vpn.common.VpnSettings;
import com.elviro.vpn.common.type.PeerInfo;
import com.elviro.vpn.server.UserDao;

import events.VpnEvent;

import java.io.IOException;
import java.net.DatagramPacket;

import javax.swing.JOptionPane;

import app.log.LogConfig;

import org.apache.log4j.Logger;

public class ChallengeAuth {
	/**
	 * Created eagerly; the private constructor below leaves this as the only instance.
	 */
	private static ChallengeAuth INSTANCE = new ChallengeAuth();

	private static int status = 0;

	private static Logger log = LogConfig.getLogger(ChallengeAuth.class);

	public static int getStatus() {
		return status;
	}

	public static ChallengeAuth getInstance() {
		return INSTANCE;
	}

	private ChallengeAuth() {
	}

	/**
	 * Returns false when the message must not go on: an unknown server-side peer has been told to
	 * authenticate, or its login is refused. Returns true in every other case, including all five
	 * challenge message codes.
	 */
	public boolean handleMessage(int code, byte[] clientMac, String body,
			byte[] raw, DatagramPacket packet, PacketChannel channel) {
		switch (code) {
			case ControlProtocol.MSG_CHALLENGE_REQUEST :
				if (log.isDebugEnabled())
					log.debug("CRA: verify client name");
				sendChallenge(body, packet, channel);
				break;

			case ControlProtocol.MSG_CHALLENGE :
				if (log.isDebugEnabled())
					log.debug("CRA: get challenge question");
				answerChallenge(body);
				break;

			case ControlProtocol.MSG_CHALLENGE_ANSWER :
				if (log.isDebugEnabled())
					log.debug("CRA: get challenge answer");
				verifyResponse(body, packet, channel);
				break;
			case ControlProtocol.MSG_CHALLENGE_RESULT :
				String result = StringUtil.getParam(body, "result");
				if (log.isDebugEnabled()) {
					log.debug("CRA: get challenge result:" + result);
				}
				if ("yes".equals(result)) {
					log.info("USB Challenge Response authentication is ok!");
					UsbDongle.getClientDongle().authState.setAuthenticated();
					ControlProtocol.sendLogin();
				} else {
					log
							.info("USB Challenge Response Authentication is failed!");
					VpnSettings.getInstance().setConnectionMode(9);
					EventDispatcher.getInstance().dispatch(
							new VpnEvent(3, -1, null, null) {{ type = 2; }});
				}
				break;
			case ControlProtocol.MSG_CHALLENGE_REQUIRED :
				if (log.isDebugEnabled())
					log.debug("CRA: need to CRA");

				// Persists the usbKey flag before the request goes out, so it is recorded even if
				// sendChallengeRequest bails out on a name mismatch.
				ConfigStore.setBoolean("usbKey", true);
				sendChallengeRequest();
				break;

			default :
				// On a client, and for a peer already known by its MAC, every other message passes
				// unchecked.
				if (VpnSettings.getInstance().isClient()) {
					return true;
				}
				PeerInfo client = PeerInfo.findByMac(clientMac);
				if (client != null) {
					return true;
				}

				// An unknown peer may only send a login request; anything else gets a challenge
				// requirement and is rejected.
				if (code != ControlProtocol.MSG_LOGIN_REQUEST) {
					sendAuthRequest(packet, channel);
					return false;
				}

				String userName = StringUtil.getParam(body, "username");
				UsbBinding bi = UsbKeyStore.getKeyInfo(userName);

				// mobile devices are checked by their IMEI instead of the dongle
				String os = StringUtil.getParam(body, "os.name");
				// The IMEI path applies only when useMobileIMEI is on and the reported os.name is
				// Android, ignoring case. Other clients fall through to the dongle binding check.
				if (ConfigStore.getBoolean("useMobileIMEI", false)) {
					if (os != null && os.equalsIgnoreCase("Android")) {
						String IMEI = StringUtil.getParam(body, "IMEI");
						if (bi == null) {
							log
									.warn("Can't find the mobile device bind information for user name:"
											+ userName);
							// No reply is sent here, unlike the IMEI mismatch case below.
							return false;
						}
						if (IMEI != null
								&& IMEI.equalsIgnoreCase(bi.getImei())) {
							return true;
						}

						log
								.warn("The mobile or tablet device want to login, but the IMEI error, the IMEI is "
										+ IMEI
										+ "\n"
										+ "The user name :"
										+ userName);
						ControlProtocol.sendLoginReply(clientMac, -5,
								"The mobile or tablet device id is not correct!",
								packet, channel);
						return false;
					}
				}
				if (bi == null) {
					log
							.warn("Can't find usb bind information for user name:"
									+ userName);
					sendAuthRequest(packet, channel);
					return false;
				}
				// The flag is set by verifyResponse, so a login succeeds only after a passed
				// challenge for this user name.
				if (!bi.isAuthenticated()) {
					sendAuthRequest(packet, channel);
					return false;
				}

				return true;
		}
		return true;
	}

	/**
	 * Replies to the sender's own address and port with an empty body; the client handles this at
	 * the MSG_CHALLENGE_REQUIRED case.
	 */
	public void sendAuthRequest(DatagramPacket packet, PacketChannel channel) {
		if (log.isDebugEnabled())
			log.debug("CRA: send need to auth to client");
		ControlProtocol.sendControl(packet.getAddress(), packet.getPort(),
				ControlProtocol.MSG_CHALLENGE_REQUIRED, "", channel);
	}

	public void sendChallengeRequest() {
		PeerInfo server = PeerInfo.getLocalInfo();
		if (log.isDebugEnabled())
			log
					.debug("CRA: send REQUEST_PRE_CHALLENGE_REQUEST to server:"
							+ server.getResolvedAddress().getHostAddress() + "/"
							+ server.getServerPort());
		String name = UsbDongle.getClientDongle().getUserName();
		// If the dongle's name differs from the configured user name, the connection mode is set,
		// a warning dialog is shown and no request is sent.
		if (!name.equals(server.getUserName())) {// same user name only
			VpnSettings.getInstance().setConnectionMode(9);
			JOptionPane
					.showMessageDialog(
							null,
							"Please input correct user name which must be same as the name in USB key.",
							ResourceManager.getDefaultString("warning"),
							JOptionPane.WARNING_MESSAGE);
			return;
		}

		// Read back on the server by StringUtil.getParam(body, "username").
		String body = "username=" + name;

		ControlProtocol.sendControlPacket(server, server.getResolvedAddress(), server.getServerPort(),
				ControlProtocol.MSG_CHALLENGE_REQUEST, body, null);
	}

	public void sendChallenge(String body, DatagramPacket packet,
			PacketChannel channel) {
		String userName = StringUtil.getParam(body, "username");
		boolean canCRA = true;
		// Both lookups run even if the first fails, so each missing record is logged separately.
		if (UserDao.findUserByName(userName) == null) {
			log.warn("Can't find the user name(" + userName + ") in database");
			canCRA = false;
		}

		UsbBinding ui = UsbKeyStore.getKeyInfo(userName);
		if (ui == null) {
			log.warn("Can't find the user name(" + userName
					+ ") in usb key store.");
			canCRA = false;
		}

		// The flag is true only when ui was found, so ui is non-null here.
		if (canCRA) {
			// interface with dongle here
			byte[] randomBytes = UsbDongle.getServerDongle().generateRandom();
			// Stores the pending challenge on the binding; verifyResponse treats a non-null random
			// as an open challenge.
			ui.setRandom(randomBytes);
			String randomString = TextCodec.getInstance()
					.encode(randomBytes);
			ControlProtocol.sendControl(packet.getAddress(), packet.getPort(),
					ControlProtocol.MSG_CHALLENGE, "random="
							+ randomString, channel);
		} else {
			ControlProtocol.sendControl(packet.getAddress(), packet.getPort(),
					ControlProtocol.MSG_CHALLENGE_RESULT, "result=no",
					channel);
		}
	}

	public void answerChallenge(String body) {
		try {
			String randomString = StringUtil.getParam(body, "random");
			byte[] random = TextCodec.getInstance()
					.decode(randomString);

			// interface with dongle here
			byte[] encryptRandom = new byte[16];
			UsbDongle.getClientDongle().encrypt(
					1, random, 16,
					encryptRandom);

			PeerInfo server = PeerInfo.getLocalInfo();

			String encryptString = TextCodec.getInstance()
					.encode(encryptRandom);
			// The answer is sent as "answer=<encoded>,username=<name>", using the comma-separated
			// key=value form that getParam reads.
			String ss = "answer=" + encryptString + "," + "username"
					+ "=" + UsbDongle.getClientDongle().getUserName();
			ControlProtocol.sendControlPacket(server, server.getResolvedAddress(), server.getServerPort(),
					ControlProtocol.MSG_CHALLENGE_ANSWER, ss, null);
		} catch (IOException e) {
			log.error(e, e);
		}
	}

	public void verifyResponse(String body, DatagramPacket packet,
			PacketChannel channel) {
		// While the key store is importing, answers are dropped with no result reply.
		if (UsbKeyStore.isImporting()) {
			return;
		}
		// Holding the store lock keeps the binding lookup, the random clearing and the
		// authenticated flag from interleaving with other holders of the lock.
		synchronized (UsbKeyStore.lock) {
			String encryptString = StringUtil.getParam(body, "answer");

			String userName = StringUtil.getParam(body, "username");
			UsbBinding ui = UsbKeyStore.getKeyInfo(userName);
			if (ui == null) {
				log.warn("Can't find the user name(" + userName
						+ ") in usb key store.");
				ControlProtocol.sendControl(packet.getAddress(), packet.getPort(),
						ControlProtocol.MSG_CHALLENGE_RESULT, "result=no",
						channel);
				return;
			}

			byte[] cipherkey = ui.getCipherKey();
			// getBytes() uses the platform default charset.
			byte[] serverUserNameBytes = ui.getHardwareId().getBytes();
			// verify everything in dongle
			byte[] enDecryptData = new byte[32];
			byte[] deriveKey = new byte[16];
			UsbDongle.getServerDongle().deriveKey(
					cipherkey,
					16,
					serverUserNameBytes, serverUserNameBytes.length, enDecryptData,
					deriveKey);
			String deriveString = TextCodec.getInstance()
					.encode(deriveKey).trim();
			if (log.isDebugEnabled()) {
				log.debug("CRA: expected answer:" + deriveString);
				log.debug("CRA: client answer:" + encryptString);
			}
			// a challenge is answered once: a replayed answer finds none pending
			boolean challenged = ui.getRandom() != null;
			// The challenge is cleared before the comparison, so a wrong answer also uses it up.
			// Any later answer gets result=no until a new MSG_CHALLENGE_REQUEST.
			ui.setRandom(null);
			if (challenged && deriveString.equals(encryptString)) {
				// Sets the flag that the login-request check in handleMessage requires.
				ui.setAuthenticated();

				log.info("USB auth ok! The user name is:" + ui.getUserName());
				ControlProtocol.sendControl(packet.getAddress(), packet.getPort(),
						ControlProtocol.MSG_CHALLENGE_RESULT, "result=yes",
						channel);
			} else {
				log.info("USB auth failed! The user name is:" + ui.getUserName());
				ControlProtocol.sendControl(packet.getAddress(), packet.getPort(),
						ControlProtocol.MSG_CHALLENGE_RESULT, "result=no",
						channel);
			}
		}
	}
}
