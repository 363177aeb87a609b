package jalrero;

import ixsano.PacketChannel;
import ixsano.PacketQueue;
import ixsano.PacketReceiver;
import ixsano.UdpEndpoint;

import com.elviro.common.ByteUtil;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;

import ixsano.QueuedPacket;

import org.apache.log4j.Logger;

import app.log.LogConfig;

public class JalreroServer2 {
	private static Logger logger = LogConfig.getLogger(JalreroServer2.class);
	private static JalreroServer2 instance = new JalreroServer2();
	private boolean running = true;

	public static JalreroServer2 getInstance() {
		return instance;
	}

	private JalreroServer2() {
		try {
			socket = new UdpEndpoint();
		} catch (SocketException e) {
			logger.error(e, e);
		}
	}

	private PacketQueue replyQueue = new PacketQueue(1000,
			"JalreroServerReplyQueue");

	/**
	 * Returns null whatever happens. Any reply only reaches the listener, which must have been
	 * started with start6.
	 */
	public String sendQuery(String jalrero) throws Exception {
		byte requestType = JalreroMessageTypes.QUERY_REQUEST;
		String data = "jalrero=" + jalrero;
		byte[] request = ByteUtil.concat(ByteUtil.toBytes(requestType),
				data.getBytes());
		DatagramPacket packet = new DatagramPacket(request, 0, request.length,
				InetAddress.getByName("127.0.0.1"), 7088);
		socket.send(packet);
		return null;
	}

	/**
	 * Polls the queue and waits up to 5000 ms when it is empty. An unknown reply type returns from
	 * run, so that one packet ends the listener.
	 */
	private class ReplyListener extends Thread {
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
				byte[] realData = ByteUtil
						.subBytes(request, packet.getOffset(), size);
				byte requestType = ByteUtil.readByte(realData, 0);
				switch (requestType) {
				case JalreroMessageTypes.UPDATE_REPLY:
					if (logger.isDebugEnabled()) {
						logger.debug("update reply comed from:"
								+ packet.getSocketAddress());
					}
					break;
				case JalreroMessageTypes.QUERY_REPLY:
					if (logger.isDebugEnabled()) {
						logger.debug("query reply");
					}
					break;
				default:
					logger.error("Receive unknown request type:" + requestType
							+ "  The request is coming from "
							+ packet.getSocketAddress());
					return;
				}
			}
		}
	}

	public void start6() {
		new PacketReceiver(replyQueue, socket).start();
		new ReplyListener().start();
	}

	/**
	 * Clears running and closes the queue; the listener exits at its next loop check.
	 */
	public void stop() {
		running = false;
		replyQueue.close();
	}

	private PacketChannel socket = null;

	/**
	 * Starts both threads first, then sends one query for a sample name.
	 */
	public static void main(String[] args) {
		getInstance().start6();
		try {
			getInstance().sendQuery("first.jalrero.example");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
