package ixsano;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * A {@link PacketChannel} over a plain UDP socket.
 */
public class UdpEndpoint implements PacketChannel {

	private final DatagramSocket socket;

	/** on an ephemeral port */
	public UdpEndpoint() throws SocketException {
		this(0);
	}

	public UdpEndpoint(int port) throws SocketException {
		socket = new DatagramSocket(port);
	}

	public void send(DatagramPacket packet) throws IOException {
		socket.send(packet);
	}

	public void receive(DatagramPacket packet) throws IOException {
		socket.receive(packet);
	}

	/** UDP keeps no link to a peer */
	public void connect(InetAddress address, int port) throws IOException {
	}

	public void close() {
		socket.close();
	}

	public int getLocalPort() {
		return socket.getLocalPort();
	}

	public String toString() {
		return "UdpEndpoint(" + socket.getLocalPort() + ")";
	}
}
