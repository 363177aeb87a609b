/*
 * One daemon thread, started the first time getInstance is called, takes packets from a queue
 * bounded at 1000 and sends each one through a single datagram socket; submit never blocks and
 * drops a packet when the queue is full.
 */
package com.elviro.vpn.common;

import app.log.LogConfig;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/** Sends queued raw UDP datagrams from one socket on a daemon thread. */
public class RawPacketQueue extends Thread {
	private static Logger log = LogConfig.getLogger(RawPacketQueue.class);
	private static RawPacketQueue instance = null;
	private final LinkedBlockingQueue<RawPacket> queue = new LinkedBlockingQueue<RawPacket>(1000);

	public static synchronized RawPacketQueue getInstance() {
		if (instance == null) {
			instance = new RawPacketQueue();
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	public void submit(RawPacket packet) {
		if (!queue.offer(packet)) {
			log.warn("raw packet queue full, packet dropped");
		}
	}

	@Override
	public void run() {
		try (DatagramSocket socket = new DatagramSocket()) {
			while (true) {
				RawPacket p = queue.take();
				// Protocol 17 is UDP, the only kind a DatagramSocket can send; any other number is
				// logged and skipped.
				if (p.protocol != 17) {
					log.warn("Only UDP raw packets are sent, protocol " + p.protocol + " dropped");
					continue;
				}
				try {
					socket.send(new DatagramPacket(p.data, p.data.length, InetAddress.getByAddress(p.address), p.port));
				} catch (Exception e) {
					// A failed send is logged and the loop goes on; failing to open the socket or
					// an interrupt while waiting ends the thread.
					log.error(e, e);
				}
			}
		} catch (Exception e) {
			log.error(e, e);
		}
	}
}
