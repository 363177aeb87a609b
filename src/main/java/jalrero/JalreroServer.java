package jalrero;

import ixsano.EncryptedChannel;
import ixsano.PacketChannel;
import ixsano.PacketQueue;
import ixsano.PacketReceiver;
import ixsano.QueuedPacket;
import ixsano.UdpEndpoint;

import com.elviro.common.ByteUtil;
import com.elviro.common.StringUtil;
import com.elviro.common.encrypt.DesEncrypter;
import com.elviro.vpn.common.type.User;
import com.elviro.vpn.server.UserDao;

import java.net.DatagramPacket;
import java.net.SocketException;

import org.apache.log4j.Logger;

import app.log.LogConfig;

/**
 * The jalrero DDNS server on UDP 7088 (the port JalreroClient sends to), over the same
 * EncryptedChannel. Update (10): "jalrero=,usr=,pwd=" with pwd the encrypted password of
 * the VPN account usr -> 11 "errorCode=0,jalrero=,usr=,ip=<caller's address>" or errorCode 3.
 * Query (12): "jalrero=" -> 13 "errorCode=0,jalrero=,ip=" or errorCode 1.
 */
public class JalreroServer {
	private static Logger logger = LogConfig.getLogger(JalreroServer.class);

	private final JalreroCache cache = new JalreroCache();

	private final PacketQueue requestQueue = new PacketQueue(1000, "JalreroServerRequestQueue");

	private JalreroServer() {
	}

	private void serve() {
		while (true) {
			QueuedPacket queuedPacket = (QueuedPacket) requestQueue.poll();
			if (queuedPacket == null) {
				requestQueue.waitForPacket(5000L);
				continue;
			}
			try {
				DatagramPacket packet = queuedPacket.getPacket();
				byte[] realData = ByteUtil.subBytes(packet.getData(), packet.getOffset(), packet.getLength());
				byte requestType = ByteUtil.readByte(realData, 0);
				String data = new String(ByteUtil.subBytes(realData, 1, realData.length - 1));
				String jalrero = StringUtil.getParam(data, "jalrero");
				switch (requestType) {
				case JalreroMessageTypes.UPDATE_REQUEST:
					String user = StringUtil.getParam(data, "usr");
					String pwd = StringUtil.getParam(data, "pwd");
					String reply = "jalrero=" + jalrero + ",usr=" + user;
					// the password is that of the user's VPN account
					User account = UserDao.findUserByName(user);
					String password = account == null ? null : account.getPassword();
					if (password != null && password.startsWith("ENC:")) {
						password = DesEncrypter.getInstance().decrypt(password.substring(4));
					}
					if (pwd != null && password != null && JalreroPasswordUtil.verify(pwd, password)) {
						String ip = packet.getAddress().getHostAddress();
						cache.update(user, jalrero, ip);
						logger.info("jalrero update: " + jalrero + " -> " + ip);
						sendReply(queuedPacket, JalreroMessageTypes.UPDATE_REPLY, JalreroMessageTypes.ERR_NONE, reply + ",ip=" + ip);
					} else {
						logger.warn("jalrero update with a wrong password: " + jalrero + "/" + user);
						sendReply(queuedPacket, JalreroMessageTypes.UPDATE_REPLY, JalreroMessageTypes.ERR_BAD_PASSWORD, reply);
					}
					break;
				case JalreroMessageTypes.QUERY_REQUEST:
					JalreroEntry entry = cache.get(jalrero);
					if (entry == null) {
						sendReply(queuedPacket, JalreroMessageTypes.QUERY_REPLY, JalreroMessageTypes.ERR_NO_RECORD, "jalrero=" + jalrero);
					} else {
						sendReply(queuedPacket, JalreroMessageTypes.QUERY_REPLY, JalreroMessageTypes.ERR_NONE, "jalrero=" + jalrero + ",ip=" + entry.getIp());
					}
					break;
				default:
					logger.error("Received unknown request type:" + requestType + "  The request is coming from " + packet.getSocketAddress());
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
	}

	private void sendReply(QueuedPacket request, byte type, int errorCode, String text) throws Exception {
		byte[] buffer = ByteUtil.concat(ByteUtil.toBytes(type), ("errorCode=" + errorCode + "," + text).getBytes());
		PacketChannel channel = request.getChannel();
		channel.send(new DatagramPacket(buffer, 0, buffer.length, request.getPacket().getSocketAddress()));
	}

	public static void main(String[] args) {
		final JalreroServer server = new JalreroServer();
		try {
			new PacketReceiver(server.requestQueue, new EncryptedChannel(new UdpEndpoint(7088))).start();
		} catch (SocketException e) {
			logger.error("Can't start the jalrero server on UDP 7088", e);
			return;
		}
		Thread worker = new Thread("JalreroServer") {
			public void run() {
				server.serve();
			}
		};
		worker.setDaemon(true);
		worker.start();
		logger.info("Jalrero server started on UDP 7088");
	}
}
