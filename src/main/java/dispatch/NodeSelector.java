/*
 * Asks a load-balancing server over UDP which VPN node a user should use. The constructor opens an
 * EncryptedChannel and starts a PacketReceiver that fills replyQueue. selectNode sends a type-12
 * request and polls that queue for up to 5 seconds for a type-13 reply. It parses that reply into
 * a NodeInfo and caches it for later calls that allow the cache.
 */
package dispatch;

import app.cluster.probe.NodeInfo;

import app.log.LogConfig;

import ixsano.EncryptedChannel;
import ixsano.PacketChannel;
import ixsano.PacketQueue;
import ixsano.PacketReceiver;
import ixsano.QueuedPacket;
import ixsano.UdpEndpoint;

import com.elviro.common.ByteUtil;
import com.elviro.common.StringUtil;
import com.elviro.vpn.common.ConfigStore;

import java.net.DatagramPacket;
import java.net.InetAddress;

import org.apache.log4j.Logger;

/**
 * The client of the load-balancing server (jalrero.server.LoadBalancer): asks it over the
 * EncryptedChannel for the VPN node to log in to. Request type 12 "username=..,prefer=..",
 * reply type 13 "errorCode=0,username=..,nodename=..,ip=..,port=..,load=..,active=..".
 * The server is ConfigStore "loadBalancer" (host[:port], port default 24999).
 */
public class NodeSelector {
	private static Logger log = LogConfig.getLogger(NodeSelector.class);
	/**
	 * Set by getInstance; if the constructor throws, it stays null and the next call tries again.
	 */
	private static NodeSelector instance = null;

	private PacketChannel socket;
	/**
	 * Capacity 100; the receiver thread started in the constructor fills it, and selectNode drains
	 * it.
	 */
	private PacketQueue replyQueue = new PacketQueue(100, "LBReplyQueue");
	/**
	 * The last node returned, reused by cache-allowing calls within 5 seconds of its last update
	 * time.
	 */
	private NodeInfo lastNode = null;

	public static synchronized NodeSelector getInstance() throws Exception {
		if (instance == null) {
			instance = new NodeSelector();
		}
		return instance;
	}

	private NodeSelector() throws Exception {
		socket = new EncryptedChannel(new UdpEndpoint());
		new PacketReceiver(replyQueue, socket).start();
	}

	/** the node the load balancer gives the user, or null (no node, no answer in 5 s) */
	public synchronized NodeInfo selectNode(String username, boolean allowCache, String prefer) throws Exception {
		// The cache is used only when asked for and when the node's last update is at most 5000 ms
		// old.
		if (allowCache && lastNode != null && System.currentTimeMillis() - lastNode.getLastUpdate() <= 5000) {
			return lastNode;
		}
		// "host:25000" gives port 25000, and a value without a colon keeps 24999; a non-numeric
		// port throws NumberFormatException.
		String server = ConfigStore.getStringOrDefault("loadBalancer", "");
		int port = 24999;
		if (server.indexOf(':') > 0) {
			port = Integer.parseInt(server.substring(server.indexOf(':') + 1));
			server = server.substring(0, server.indexOf(':'));
		}
		// Drops replies left from earlier requests so that they cannot be taken as the answer to
		// this one; the method is synchronized because the queue is shared.
		replyQueue.clear();
		// The request is type byte 12 followed by the text; a null prefer is sent as empty.
		byte[] request = ByteUtil.concat(ByteUtil.toBytes((byte) 12),
				("username=" + username + ",prefer=" + (prefer == null ? "" : prefer)).getBytes());
		socket.send(new DatagramPacket(request, 0, request.length, InetAddress.getByName(server), port));

		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			QueuedPacket reply = (QueuedPacket) replyQueue.poll();
			if (reply == null) {
				// Waits for the remaining time, at least 1 ms, so the wait is never zero or
				// negative.
				replyQueue.waitForPacket(Math.max(1, end - System.currentTimeMillis()));
				continue;
			}
			DatagramPacket packet = reply.getPacket();
			byte[] data = ByteUtil.subBytes(packet.getData(), packet.getOffset(), packet.getLength());
			// Packets of any other type are skipped and polling goes on until the deadline.
			if (ByteUtil.readByte(data, 0) != 13) {
				continue;
			}
			String text = new String(ByteUtil.subBytes(data, 1, data.length - 1));
			if (log.isDebugEnabled()) {
				log.debug("load balancer reply:" + text);
			}
			// A nonzero errorCode returns null and leaves the cache unchanged.
			if (StringUtil.getIntParam(text, "errorCode") != 0) {
				log.warn("The load balancer has no VPN node for " + username);
				return null;
			}
			NodeInfo node = new NodeInfo("", StringUtil.getParam(text, "nodename"), StringUtil.getParam(text, "ip"),
					StringUtil.getIntParam(text, "port"), StringUtil.getIntParam(text, "load"));
			node.setActive(Boolean.parseBoolean(StringUtil.getParam(text, "active")));
			// Only a successful reply updates the cache.
			lastNode = node;
			return node;
		}
		// Reached when the 5 seconds pass without a type-13 reply.
		log.warn("No answer from the load balancer " + server + ":" + port);
		return null;
	}
}
