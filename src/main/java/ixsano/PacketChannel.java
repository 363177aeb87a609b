package ixsano;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * A datagram channel: UDP ({@link UdpEndpoint}), TCP/TLS "UDP simulator" ({@link IxsaNo}),
 * encrypted ({@link EncryptedChannel}) or pcap (PcapEspSocket).
 */
public interface PacketChannel {

	void send(DatagramPacket packet) throws IOException;

	/** blocks until a datagram arrives and fills the packet (data, offset, length, address, port) */
	void receive(DatagramPacket packet) throws IOException;

	/** drops the link to that peer where the channel keeps one (IxsaNo); a no-op for UDP */
	void connect(InetAddress address, int port) throws IOException;

	void close();

	int getLocalPort();
}
