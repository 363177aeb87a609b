/*
 * A daemon thread that moves datagrams from one channel into a PacketQueue, pairing each with the
 * channel it came from and waking waiting consumers. It stops at the first failed receive.
 */
package ixsano;

import java.net.DatagramPacket;

import org.apache.log4j.Logger;

import app.log.LogConfig;

/**
 * Receives datagrams from a channel and queues each as a {@link QueuedPacket}; ends when the
 * channel fails (is closed).
 */
public class PacketReceiver extends Thread {

	private static Logger logger = LogConfig.getLogger(PacketReceiver.class);

	private final PacketQueue queue;
	private final PacketChannel channel;

	public PacketReceiver(PacketQueue queue, PacketChannel channel) {
		super("PacketReceiver " + queue);
		this.queue = queue;
		this.channel = channel;
		setDaemon(true);
	}

	public void run() {
		while (true) {
			// Each datagram needs a fresh buffer, because the queued packet keeps referring to it;
			// reusing one would overwrite packets still waiting in the queue.
			DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
			try {
				channel.receive(packet);
			} catch (Exception e) {
				if (logger.isDebugEnabled())
					logger.debug("receiver of " + queue + " ended: " + e);
				break;
			}
			// A full or closed queue drops the datagram but the loop goes on, and consumers are
			// signalled only after a successful offer.
			if (queue.offer(new QueuedPacket(packet, channel)) != 0)
				logger.warn("Queue " + queue + " is full or closed, datagram dropped");
			else
				queue.signal();
		}
	}
}
