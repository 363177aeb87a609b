package app.l2tp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.pcap4j.packet.IpV4Packet;
import org.pcap4j.packet.TcpPacket;
import org.pcap4j.packet.UdpPacket;

import com.elviro.vpn.NetNs;

import app.settings.HistoryConfig;

/**
 * NAT mode (relayMode=false): L2tpServer.start() NATs its client through pcap on the card (veth 10.23.0.1) to a host
 * in a namespace of its own (10.23.0.2). The VPN server starts the L2TP service only under a licence that has L2TP
 * (VpnController; off on this unlicensed machine, L2tpLicenceGateTest), so the server is started as the other L2TP
 * tests start it, by the L2TP server's own start; NAT mode goes through no licence check of its own. TCP passes once the
 * server's namespace drops its own kernel's answers to the NATed replies (README).
 */
public class L2tpNatTest {

	@Test
	public void pingUdpAndTcpReachHostBeyondCard() throws Exception {
		Assumptions.assumeTrue(NetNs.available(), "needs root for the network namespaces");
		// The process id in the names keeps concurrent runs from clashing over namespaces and
		// interfaces.
		String tag = "w23" + ProcessHandle.current().pid(), srv = NetNs.create(tag + "s"), host = NetNs.create(tag + "h");
		HistoryConfig cfg = HistoryConfig.getInstance("l2tp.properties");
		try {
			// The veth end in the host namespace gets the MAC that remoteMac is set to below.
			NetNs.sh("ip link add " + tag + "a netns " + srv + " type veth peer name " + tag + "b netns " + host + " address 02:00:00:00:17:02"
					+ " && ip -n " + srv + " addr add 10.23.0.1/24 dev " + tag + "a && ip -n " + srv + " link set " + tag + "a up"
					+ " && ip -n " + host + " addr add 10.23.0.2/24 dev " + tag + "b && ip -n " + host + " link set " + tag + "b up"
					// the README's rules: the server host's own resets and port-unreachables on the card stay in
					+ " && ip netns exec " + srv + " iptables -A OUTPUT -o " + tag + "a -p tcp --tcp-flags RST RST -j DROP"
					+ " && ip netns exec " + srv + " iptables -A OUTPUT -o " + tag + "a -p icmp --icmp-type port-unreachable -j DROP");
			cfg.setString("relayMode", "false");
			cfg.setString("localAddressFilter", "10.23.0.1");
			cfg.setString("remoteMac", "02:00:00:00:17:02");
			// The client runs in the server's namespace. The UDP echo socket and the TCP listener
			// run in the host's.
			try (L2tpTestPeer peer = NetNs.in(srv, () -> new L2tpTestPeer(80, 58)); DatagramSocket echo = NetNs.in(host, () -> new DatagramSocket(5007));
					ServerSocket listener = NetNs.in(host, () -> new ServerSocket(5008))) {
				peer.open();
				assertEquals(3, peer.chap(peer.lcpToChallenge(), L2tpTestPeer.USER, L2tpTestPeer.SECRET));
				peer.ipcp();
				// ping: echo request id 0x1234 seq 1 "ping" (ICMP checksum 0x06fa); the host's echo reply reaches the client
				peer.ppp(0x21, ip(1, new byte[] { 8, 0, 6, (byte) 0xfa, 0x12, 0x34, 0, 1, 'p', 'i', 'n', 'g' }));
				byte[] reply = peer.receivePpp(0x21);
				assertEquals("01 0a 17 00 02 0a 09 00 02 00", L2tpTestPeer.hex(reply, 9, 1) + " " + L2tpTestPeer.hex(reply, 12, 9));
				// ICMP bytes 4–11: the request's id, sequence and data, returned unchanged.
				assertEquals("12 34 00 01 70 69 6e 67", L2tpTestPeer.hex(reply, 24, 8));
				// the first fragment of a bigger UDP datagram (MF set) is not NATed and stops nothing
				byte[] fragment = ip(17, new byte[] { (byte) 0x9c, 0x40, 0x13, (byte) 0x8f, 0, 16, 0, 0, 'f', 'r', 'a', 'g' });
				// Byte 6 of the IPv4 header holds the flags. 0x20 is More Fragments, at offset 0.
				fragment[6] = 0x20;
				peer.ppp(0x21, fragment);
				// UDP 40000 -> 5007: arrives from the card's address, the host's answer reaches the client
				peer.ppp(0x21, ip(17, new byte[] { (byte) 0x9c, 0x40, 0x13, (byte) 0x8f, 0, 13, 0, 0, 'h', 'e', 'l', 'l', 'o' }));
				DatagramPacket p = new DatagramPacket(new byte[100], 100);
				echo.setSoTimeout(5000);
				echo.receive(p);
				assertEquals("/10.23.0.1:40000 hello", p.getSocketAddress() + " " + new String(p.getData(), 0, p.getLength()));
				echo.send(p);
				reply = peer.receivePpp(0x21);
				// Protocol 17 (UDP), host to client, ports swapped back: 5007 → 40000.
				assertEquals("11 0a 17 00 02 0a 09 00 02 13 8f 9c 40", L2tpTestPeer.hex(reply, 9, 1) + " " + L2tpTestPeer.hex(reply, 12, 12));
				assertEquals("hello", new String(reply, 28, 5));
				IpV4Packet.IpV4Header h = IpV4Packet.newPacket(reply, 0, reply.length).getHeader();
				assertTrue(UdpPacket.newPacket(reply, 20, reply.length - 20).hasValidChecksum(h.getSrcAddr(), h.getDstAddr(), false));
				// TCP SYN 40001 -> 5008 (seq 1): the listening host's SYN-ACK (ack 2) reaches the client
				peer.ppp(0x21, ip(6, new byte[] { (byte) 0x9c, 0x41, 0x13, (byte) 0x90, 0, 0, 0, 1, 0, 0, 0, 0, 0x50, 2, -1, -1, 0, 0, 0, 0 }));
				reply = peer.receivePpp(0x21);
				assertEquals("06 0a 17 00 02 0a 09 00 02 13 90 9c 41", L2tpTestPeer.hex(reply, 9, 1) + " " + L2tpTestPeer.hex(reply, 12, 12));
				// Ack 2 = the client's seq 1 + 1, and flags 0x12 = SYN+ACK.
				assertEquals("00 00 00 02 12", L2tpTestPeer.hex(reply, 28, 4) + " " + L2tpTestPeer.hex(reply, 33, 1));
				// h was read from the UDP reply, whose addresses the TCP reply shares.
				assertTrue(TcpPacket.newPacket(reply, 20, reply.length - 20).hasValidChecksum(h.getSrcAddr(), h.getDstAddr(), false));
				// the client's ACK carries "hello" (seq 2, ack = the host's seq + 1): the host's accepted socket reads it, its answer reaches the client
				int ack = ByteBuffer.wrap(reply, 24, 4).getInt() + 1;
				// 25 bytes: a 20-byte TCP header with flags 0x18 (PSH+ACK), plus 5 bytes of data.
				peer.ppp(0x21, ip(6, ByteBuffer.allocate(25).put(new byte[] { (byte) 0x9c, 0x41, 0x13, (byte) 0x90, 0, 0, 0, 2 }).putInt(ack)
						.put(new byte[] { 0x50, 0x18, -1, -1, 0, 0, 0, 0, 'h', 'e', 'l', 'l', 'o' }).array()));
				listener.setSoTimeout(5000);
				try (Socket accepted = listener.accept()) {
					accepted.setSoTimeout(5000);
					assertEquals("hello", new String(accepted.getInputStream().readNBytes(5)));
					accepted.getOutputStream().write("world".getBytes());
					int data;
					do {
						reply = peer.receivePpp(0x21);
						// Byte 32 holds the TCP data offset in 4-byte words. For example, 5 gives
						// 20 + 20 = 40. Segments without data, such as pure ACKs, are skipped.
						data = 20 + (reply[32] >> 4 & 15) * 4;
					} while (data == reply.length);
					// Ack 7 = the client's seq 2 + 5 bytes of "hello".
					assertEquals("00 00 00 07 world", L2tpTestPeer.hex(reply, 28, 4) + " " + new String(reply, data, reply.length - data));
				}
			}
		} finally {
			// The settings made above are removed again whether or not the test passed.
			cfg.remove("relayMode");
			cfg.remove("localAddressFilter");
			cfg.remove("remoteMac");
			NetNs.delete(srv);
			NetNs.delete(host);
		}
	}

	/** an IPv4 packet from the client (10.9.0.2) to the host (10.23.0.2) */
	static byte[] ip(int protocol, byte[] payload) {
		// A 20-byte header without options. Total length = 20 + payload, so the 12-byte ping gives
		// 32. TTL is 64, and the header checksum bytes stay 0.
		return ByteBuffer.allocate(20 + payload.length).put(new byte[] { 0x45, 0 }).putShort((short) (20 + payload.length))
				.put(new byte[] { 0, 1, 0, 0, 64, (byte) protocol, 0, 0, 10, 9, 0, 2, 10, 23, 0, 2 }).put(payload).array();
	}
}
