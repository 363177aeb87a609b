package ixsano;

import java.net.DatagramPacket;

/**
 * A received datagram with the channel it came in on (to reply through).
 */
public class QueuedPacket {

	private final DatagramPacket packet;
	private final PacketChannel channel;

	public QueuedPacket(DatagramPacket packet, PacketChannel channel) {
		this.packet = packet;
		this.channel = channel;
	}

	public DatagramPacket getPacket() {
		return packet;
	}

	public PacketChannel getChannel() {
		return channel;
	}
}
