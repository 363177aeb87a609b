package app.l2tp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

import com.elviro.vpn.common.type.PeerInfo;

import jalrenia.L2tpAuthenticator;
import vpn.VpnServer;

/** The L2TP dev server (L2tpServer in relay mode) against a LAC on 127.0.0.1. */
public class L2tpServerTest {

	@Test
	public void controlChannel() throws Exception {
		// The server is started once and shared by every test, so each test opens its own tunnel
		// and session ids (77/55, 78/56, 79/57).
		try (L2tpTestPeer peer = new L2tpTestPeer(77, 55)) {
			peer.open();
			// The SCCRP is addressed to our tunnel id, and carries Protocol Version (AVP 2) 1.0
			// and Receive Window Size (AVP 10) 8.
			assertEquals(77, ByteBuffer.wrap(peer.sccrp).getShort(4));
			assertEquals(0x100, L2tpTestPeer.avpValue(peer.sccrp, 2));
			assertEquals(8, L2tpTestPeer.avpValue(peer.sccrp, 10));
			// HELLO (Ns 4) is acknowledged: ZLB with Nr 5
			byte[] zlb = peer.control(6);
			// Type 0 means a 12-byte ZLB. Before the HELLO, SCCRQ, SCCCN, ICRQ and ICCN used Ns 0
			// to 3.
			assertEquals(0, L2tpTestPeer.type(zlb));
			assertEquals(5, ByteBuffer.wrap(zlb).getShort(10));
			// CDN (type 14) with a Result Code and our Assigned Session ID. The server answers
			// with its own CDN addressed to tunnel 77 and session 55.
			byte[] cdn = peer.control(14, L2tpTestPeer.avp(1, L2tpTestPeer.s(1)), L2tpTestPeer.avp(14, L2tpTestPeer.s(55)));
			assertEquals(14, L2tpTestPeer.type(cdn));
			assertEquals(77, ByteBuffer.wrap(cdn).getShort(4));
			assertEquals(55, ByteBuffer.wrap(cdn).getShort(6));
			assertEquals(55, L2tpTestPeer.avpValue(cdn, 14));
			// StopCCN (type 4) carrying our Assigned Tunnel ID. The server's StopCCN echoes it
			// back.
			byte[] stop = peer.control(4, L2tpTestPeer.avp(9, L2tpTestPeer.s(77)), L2tpTestPeer.avp(1, L2tpTestPeer.s(1)));
			assertEquals(4, L2tpTestPeer.type(stop));
			assertEquals(77, L2tpTestPeer.avpValue(stop, 9));
		}
	}

	@Test
	public void pppAuthenticationAndIpcp() throws Exception {
		try (L2tpTestPeer peer = new L2tpTestPeer(78, 56)) {
			peer.open();
			byte[] challenge = peer.lcpToChallenge();
			// Both responses answer the same challenge. CHAP code 4 is Failure and code 3 is
			// Success.
			assertEquals(4, peer.chap(challenge, L2tpTestPeer.USER, "wrong"));
			assertEquals(3, peer.chap(challenge, L2tpTestPeer.USER, L2tpTestPeer.SECRET));
			// PAP: wrong password Nak, right one Ack
			peer.ppp(0xC023, 1, 7, pap(L2tpTestPeer.USER, "wrong"));
			assertEquals(3, peer.receivePpp(0xC023)[0]);
			peer.ppp(0xC023, 1, 8, pap(L2tpTestPeer.USER, L2tpTestPeer.SECRET));
			byte[] ack = peer.receivePpp(0xC023);
			assertEquals(2, ack[0]);
			assertEquals(8, ack[1]);
			// IPCP asking for address and DNS: Nak with the user's address and the DNS servers, then the server's own request
			peer.ppp(0x8021, 1, 1, new byte[] { 3, 6, 0, 0, 0, 0, (byte) 129, 6, 0, 0, 0, 0, (byte) 131, 6, 0, 0, 0, 0 });
			byte[] nak = peer.receivePpp(0x8021);
			assertEquals("03 01 00 16 03 06 0a 09 00 02 81 06 08 08 08 08 83 06 04 04 04 04", L2tpTestPeer.hex(nak, 0, nak.length));
			byte[] req = peer.receivePpp(0x8021);
			// The server's own Configure-Request (id 0, length 10) asks for 192.168.137.1.
			assertEquals("01 00 00 0a 03 06 c0 a8 89 01", L2tpTestPeer.hex(req, 0, req.length));
			// LCP echo answered, Term-Req acknowledged
			peer.ppp(0xC021, 9, 5, new byte[4]);
			byte[] echo = peer.receivePpp(0xC021);
			assertEquals(10, echo[0]);
			assertEquals(5, echo[1]);
			peer.ppp(0xC021, 5, 6, new byte[0]);
			byte[] term = peer.receivePpp(0xC021);
			assertEquals(6, term[0]);
			assertEquals(6, term[1]);
		}
	}

	@Test
	public void sequenceNumbersKeepAdvancingAfterWrap() {
		L2tpTunnelContext c = new L2tpTunnelContext(InetAddress.getLoopbackAddress(), 1701, (short) 90, (short) 91);
		// 0x10000 calls take each counter through all 65,536 values of its 16-bit range. The next
		// two values must still step by exactly one.
		for (int n = 0; n < 0x10000; n++) {
			c.nextNsControl();
			c.nextNsData();
		}
		assertEquals(c.nextNsControl() + 1, c.nextNsControl());
		assertEquals(c.nextNsData() + 1, c.nextNsData());
	}

	/**
	 * PAP Authenticate-Request body: a length byte and the peer id, then a length byte and the
	 * password. For "alice"/"secret" that is 2+5+6 = 13 bytes.
	 */
	static byte[] pap(String user, String password) {
		return ByteBuffer.allocate(2 + user.length() + password.length()).put((byte) user.length()).put(user.getBytes())
				.put((byte) password.length()).put(password.getBytes()).array();
	}

	@Test
	public void relayIntoVpn() throws Exception {
		VpnServer.getInstance().addAuthListener(new L2tpAuthenticator());
		try (L2tpTestPeer peer = new L2tpTestPeer(79, 57)) {
			peer.open();
			assertEquals(3, peer.chap(peer.lcpToChallenge(), L2tpTestPeer.USER, L2tpTestPeer.SECRET));
			peer.ipcp();
			// a UDP datagram from the client: reaches VpnServer, refused by the licence's session limit (unlicensed: 0)
			byte[] ip = ByteBuffer.allocate(32).put(new byte[] { 0x45, 0, 0, 32, 0, 1, 0, 0, 64, 17, 0, 0, 10, 9, 0, 2, (byte) 192,
					(byte) 168, (byte) 137, 1, 0x30, 0x39, 0x30, 0x39, 0, 12, 0, 0 }).put("ping".getBytes()).array();
			peer.ppp(0x21, ip);
			// Nothing signals that the relay has handed the datagram on, so the test waits a fixed
			// time.
			Thread.sleep(1500);
			assertTrue(VpnServer.getInstance().getSessionTable().isEmpty());
			assertEquals(null, PeerInfo.findByName(L2tpTestPeer.USER));
			// a frame for the client's address comes back to it as PPP
			byte[] reply = ip.clone();
			// Source and destination addresses are swapped so the reply is addressed to the
			// client's 10.9.0.2.
			System.arraycopy(ip, 12, reply, 16, 4);
			System.arraycopy(ip, 16, reply, 12, 4);
			// A 14-byte Ethernet header with zero MACs and EtherType 0x0800 (IPv4).
			byte[] frame = ByteBuffer.allocate(14 + reply.length).put(new byte[12]).putShort((short) 0x0800).put(reply).array();
			VpnServer.getInstance().send(new DatagramPacket(frame, frame.length, InetAddress.getLoopbackAddress(), 1701));
			// Only the first reply.length bytes of the returned PPP payload are compared.
			assertEquals(L2tpTestPeer.hex(reply, 0, reply.length), L2tpTestPeer.hex(peer.receivePpp(0x21), 0, reply.length));
		}
	}
}
