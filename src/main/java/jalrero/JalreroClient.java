/*
 * Sends name queries and updates as UDP packets to port 7088 of a fixed server list, then blocks
 * the caller until a reply thread stores a result or five seconds pass. Each request is one type
 * byte followed by comma-separated key=value text. The first call to query or update starts two
 * threads: a PacketReceiver that fills replyQueue from the channel, and a ReplyReceiver that
 * parses each reply, writes records and errorCodes, and calls notifyAll on records to wake waiting
 * callers. One instance is shared through getInstance, so every caller sees the same tables and
 * threads.
 */
package jalrero;

import ixsano.EncryptedChannel;
import ixsano.PacketChannel;
import ixsano.PacketQueue;
import ixsano.PacketReceiver;
import ixsano.UdpEndpoint;

import com.elviro.common.ByteUtil;
import com.elviro.common.StringUtil;
import com.elviro.common.encrypt.DesEncrypter;

import app.log.LogConfig;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import ixsano.QueuedPacket;

import org.apache.log4j.Logger;

public class JalreroClient {
	private static Logger logger = LogConfig.getLogger(JalreroClient.class);
	/**
	 * Declared before instance, so the list already exists when the constructor fills it during
	 * class initialization.
	 */
	private static List<String> servers = new ArrayList<String>();
	private static JalreroClient instance = new JalreroClient();
	private boolean running = true;

	public static JalreroClient getInstance() {
		return instance;
	}

	private JalreroClient() {
		servers.add("jalrero1.example");
		servers.add("jalrero2.example");
		servers.add("jalrero3.example");
		servers.add("vendor-ddns.example");
		try {
			// If opening the channel throws SocketException, socket stays null and only a log
			// entry records it.
			socket = new EncryptedChannel(new UdpEndpoint());
		} catch (SocketException e) {
			logger.error(e, e);
		}
	}

	private PacketQueue replyQueue = new PacketQueue(1000,
			"JalreroServerReplyQueue");

	public String query(String jalrero, boolean allowCache) throws Exception {
		return this.queryWithServer(jalrero, allowCache, null);
	}

	/**
	 * A null server sends the request to every host in servers; otherwise it goes only to the
	 * given host. With allowCache, an entry refreshed at most 5000 ms ago is returned without
	 * sending: an entry updated 3000 ms ago returns its ip, while one updated 6000 ms ago goes to
	 * the network.
	 */
	public String queryWithServer(String jalrero, boolean allowCache,
			String server) throws Exception {
		if (allowCache == true) {
			JalreroEntry entry = records.get(jalrero);
			if (entry != null
					&& System.currentTimeMillis() - entry.getUpdatedAt() <= 5000) {

				if (logger.isDebugEnabled()) {
					logger.debug("Query jalrero:" + jalrero + " in cache");
				}

				return entry.getIp();
			}
		}
		ensureReceiverStarted();
		// Preset to no-response, so the code reads ERR_NO_RESPONSE until a reply for this name
		// overwrites it.
		errorCodes.put(jalrero, JalreroMessageTypes.ERR_NO_RESPONSE);
		byte requestType = JalreroMessageTypes.QUERY_REQUEST;
		String data = "jalrero=" + jalrero;
		// For the name a.jalrero.example, the packet is byte 12 followed by the text
		// jalrero=a.jalrero.example.
		byte[] request = ByteUtil.concat(ByteUtil.toBytes(requestType),
				data.getBytes());
		if (server == null) {
			for (String host : servers) {
				try {
					DatagramPacket packet = new DatagramPacket(request, 0,
							request.length,
							InetAddress.getByName(host), 7088);
					socket.send(packet);
				} catch (Exception ex) {
					logger.error("send to host:" + host, ex);
				}
			}
		} else {
			try {
				DatagramPacket packet = new DatagramPacket(request, 0,
						request.length,
						InetAddress.getByName(server), 7088);
				socket.send(packet);
			} catch (Exception ex) {
				logger.error("send to host:" + server, ex);
			}
		}

		String r = null;
		// wait returns on any notifyAll from the reply thread, whatever name it was for, or after
		// 5000 ms. The result is whatever records holds for this name at that point, possibly an
		// entry stored earlier.
		synchronized (records) {
			records.wait(5000);
		}
		JalreroEntry entry = records.get(jalrero);
		if (entry == null) {
			return null;
		} else {
			r = entry.getIp();
		}
		return r;
	}

	/**
	 * Returns 0 when an entry for the name is present after the wait, otherwise the last error
	 * code stored for it. The password is encrypted with the shared DES helper before it goes into
	 * the text.
	 */
	public int update(String jalrero, String user, String password)
			throws Exception {
		ensureReceiverStarted();
		byte requestType = JalreroMessageTypes.UPDATE_REQUEST;
		String data = "jalrero=" + jalrero + ",usr=" + user + ",pwd="
				+ DesEncrypter.getInstance().encrypt(password);
		byte[] request = ByteUtil.concat(ByteUtil.toBytes(requestType),
				data.getBytes());
		// Removing the old record first means a record present after the wait was stored by some
		// reply since this point.
		records.remove(jalrero);
		errorCodes.put(jalrero, JalreroMessageTypes.ERR_NO_RESPONSE);
		for (String host : servers) {
			if (logger.isDebugEnabled()) {
				logger.debug("Send jalrero update request to: " + host);
			}
			try {
				DatagramPacket packet = new DatagramPacket(request, 0,
						request.length,
						InetAddress.getByName(host), 7088);
				socket.send(packet);
			} catch (Exception ex) {
				logger.error("send to host:" + host, ex);
			}
		}
		synchronized (records) {
			records.wait(5000);
		}
		if (records.get(jalrero) == null) {
			logger.warn("Error code:" + errorCodes.get(jalrero) + ". "
					+ errorMessage(errorCodes.get(jalrero)));
			return errorCodes.get(jalrero);
		}
		return 0;
	}

	private String errorMessage(int error) {
		String msg = null;
		switch (error) {
		case JalreroMessageTypes.ERR_NO_RECORD:
			msg = "no jalrero record error!";
			break;
		case JalreroMessageTypes.ERR_NO_USER:
			msg = "the jalrero user don't exist!";
			break;
		case JalreroMessageTypes.ERR_BAD_PASSWORD:
			msg = "the jalrero password is wrong!";
			break;
		case JalreroMessageTypes.ERR_NONE:
			msg = "no error";
			break;
		case JalreroMessageTypes.ERR_NO_RESPONSE:
			msg = "Can't access the jalrero server or the server didn't give any response.";
			break;
		default:
			msg = "unkown error code:" + error;
		}
		return msg;
	}

	/**
	 * Starts the queue-filling receiver and the parsing thread together, and only while receiver
	 * is null.
	 */
	private void ensureReceiverStarted() {
		if (this.receiver == null) {
			new PacketReceiver(replyQueue, socket)
					.start();
			this.receiver = new ReplyReceiver();
			receiver.start();
		}
	}

	/**
	 * Clears running so the reply loop ends at its next check, and closes the queue that loop
	 * waits on.
	 */
	public void stop() {
		running = false;
		replyQueue.close();
		this.receiver.stop();
		this.receiver = null;
	}

	/**
	 * When the queue is empty, the loop calls waitForPacket(5000L) and polls again, rechecking
	 * running each time round.
	 */
	private class ReplyReceiver extends Thread {
		public void run() {
			Object msg = null;
			while (running) {
				QueuedPacket queuedPacket = (QueuedPacket) replyQueue
						.poll();
				if (queuedPacket == null) {
					replyQueue.waitForPacket(5000L);
					continue;
				}
				DatagramPacket packet = queuedPacket.getPacket();
				byte[] request = packet.getData();
				int size = packet.getLength();
				// Copies only the received bytes, from the packet's offset for its length, because
				// the backing buffer can be larger.
				byte[] realData = ByteUtil
						.subBytes(request, packet.getOffset(), size);
				// Byte 0 is the reply type. The rest is key=value text from which errorCode and
				// jalrero are read for every reply type, including unknown ones.
				byte requestType = ByteUtil.readByte(realData, 0);
				String data = new String(ByteUtil.subBytes(realData, 1,
						realData.length - 1));
				int errorCode = StringUtil.getIntParam(data, "errorCode");
				String jalrero = StringUtil.getParam(data, "jalrero");
				errorCodes.put(jalrero, errorCode);
				if (logger.isDebugEnabled()) {
					logger.debug("Get response from server:"
							+ packet.getSocketAddress() + ". The content is /"
							+ (data) + "/");
				}
				switch (requestType) {
				case JalreroMessageTypes.UPDATE_REPLY:
					if (logger.isDebugEnabled()) {
						logger.debug("Got update reply comed from:"
								+ packet.getSocketAddress());
					}
					String user = StringUtil.getParam(data, "usr");
					if (errorCode == JalreroMessageTypes.ERR_NONE) {
						String ip = StringUtil.getParam(data, "ip");
						JalreroEntry entry = new JalreroEntry(user, jalrero, ip);
						records.put(jalrero, entry);
						// lastIp limits the info log to address changes; storing the record and
						// waking callers happen on every successful update reply.
						if (!(lastIp.equals(ip))) {
							logger.info("The jalrero update is successful. "
									+ jalrero + ":" + ip);
							lastIp = ip;
						}
						// notifyAll needs the records monitor, the same one the waiting callers
						// hold.
						synchronized (records) {
							records.notifyAll();
						}
					} else {
						if (errorCode == JalreroMessageTypes.ERR_NO_RECORD) {
							logger
									.error("The jalrero user(" + user
											+ ") don't have that resource!");
						}
						if (errorCode == JalreroMessageTypes.ERR_NO_USER) {
							logger.error("The jalrero user(" + user
									+ ") don't exist!");
						}
						if (errorCode == JalreroMessageTypes.ERR_BAD_PASSWORD) {
							logger.error("The jalrero user(" + user
									+ ") update password is error!");
						}
					}
					break;
				case JalreroMessageTypes.QUERY_REPLY:
					if (logger.isDebugEnabled()) {
						logger.debug("Got query reply comed from:"
								+ packet.getSocketAddress());
					}
					if (errorCode == JalreroMessageTypes.ERR_NONE) {

						String ip = StringUtil.getParam(data, "ip");

						// A new entry gets user "query". An existing entry keeps its user, and a
						// changed address shifts the old address and update time into previousIp
						// and lastChecked.
						JalreroEntry entry = records.get(jalrero);
						if (entry == null) {

							entry = new JalreroEntry("query", jalrero, ip);
							logger.info("Got jalrero ip: " + ip);
						} else {
							if (entry.getIp().equals(ip)) {
								if (logger.isDebugEnabled()) {
									logger.info("Got jalrero ip: " + ip
											+ ". The ip is not changed.");
								}
							} else {
								entry.setPreviousIp(entry.getIp());
								entry.setLastChecked(entry.getUpdatedAt());
								entry.setIp(ip);
								logger.info("Got the new ip: " + ip);
							}
							entry.setUpdatedAt(System.currentTimeMillis());
						}
						records.put(jalrero, entry);
						synchronized (records) {
							records.notifyAll();
						}
					} else {
						// Failures for names containing "dummy" go to debug level; all others go
						// to error.
						if (jalrero.indexOf("dummy") >= 0) {
							logger.debug(data);
						} else {
							logger.error(data);
						}
					}
					break;
				default:
					logger.error("Received unknown request type:"
							+ requestType + "  The request is coming from "
							+ packet.getSocketAddress());
				}
			}
		}
	}

	private PacketChannel socket = null;

	private Hashtable<String, JalreroEntry> records = new Hashtable<String, JalreroEntry>();

	private Hashtable<String, Integer> errorCodes = new Hashtable<String, Integer>();

	private ReplyReceiver receiver = null;

	/**
	 * Starts empty, so the first successful update with a non-empty address is logged.
	 */
	private String lastIp = "";

	/**
	 * Sends an update for a sample name with a password derived by shortHash from user plus name.
	 * It then queries the name, bypassing the cache, and prints the result.
	 */
	public static void main(String[] args) {
		try {
			String jalrero = "first.jalrero.example";
			String user = "jalrero";
			String password = JalreroPasswordUtil.shortHash(user + jalrero);
			getInstance().update(jalrero, user, password);

			String ip = getInstance().query(jalrero, false);
			System.out.println(ip);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holds a value only for names passed to query or update or seen in a reply; for any other
	 * name, the missing Integer unboxes into a NullPointerException.
	 */
	public int getErrorCode(String jalrero) {
		return errorCodes.get(jalrero);
	}
}
