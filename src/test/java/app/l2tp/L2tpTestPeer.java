package app.l2tp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.elviro.common.AppConfig;

import app.settings.HistoryConfig;
import ike.crypto.IkeSa;
import vpn.esp.TunnelPacket;
import vpn.esp.VirtualEspChannel;

/**
 * A LAC speaking raw L2TP/PPP on 127.0.0.1 to L2tpServer (relay mode). The server side is joined the way the IPsec
 * layer joins it: a loopback UDP socket whose datagrams are offered to L2tpServer's transport with one IkeSa per peer,
 * and whose replies are taken from it, stripped of the 8-byte header and sent back.
 */
public class L2tpTestPeer implements AutoCloseable {
	/**
	 * USER_IP is the address the IPCP Naks must carry.
	 */
	static final String USER = "alice", SECRET = "secret", USER_IP = "10.9.0.2";
	/**
	 * Non-null once the shared server is running. It is the single UDP endpoint every peer sends
	 * to.
	 */
	private static DatagramSocket bridge;
	/**
	 * Keyed by the peer's source port, so each peer socket keeps one IkeSa across all its
	 * datagrams.
	 */
	private static final Map<Integer, IkeSa> sas = new ConcurrentHashMap<Integer, IkeSa>();

	final DatagramSocket socket;
	/**
	 * ns/nr are our control sequence numbers. serverTunnel/serverSession stay 0 until the SCCRP
	 * and ICRP assign them, so SCCRQ and ICRQ go out with those ids at 0.
	 */
	short ns, nr, serverTunnel, serverSession;
	final short tunnelId, sessionId;
	byte[] sccrp;

	static synchronized void startServer() throws Exception {
		if (bridge != null)
			return;
		// The user's password and fixed address must be set before server.start(). The CHAP, PAP
		// and IPCP answers depend on them.
		HistoryConfig cfg = HistoryConfig.getInstance("l2tp.properties");
		cfg.setSecret("user." + USER + ".password", SECRET);
		cfg.setString("user." + USER + ".ip", USER_IP);
		AppConfig.getInstance().setMacAddress(new byte[] { 2, 0, 0, 0, 0, 1 });
		final L2tpServer server = L2tpServer.getInstance();
		server.start();
		final VirtualEspChannel transport = server.getTransport();
		bridge = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		// Daemon threads, so the endless loops don't keep the JVM alive after the tests.
		daemon(() -> {
			while (true)
				server.pollAndDispatch();
		});
		daemon(() -> {
			while (true) {
				DatagramPacket p = new DatagramPacket(new byte[2000], 2000);
				bridge.receive(p);
				IkeSa sa = sas.computeIfAbsent(p.getPort(), port -> {
					IkeSa s = new IkeSa();
					s.setClientId(port);
					return s;
				});
				transport.offer(new TunnelPacket<IkeSa>(p, sa));
			}
		});
		daemon(() -> {
			while (true) {
				TunnelPacket t = transport.take();
				// The reply goes to the address and port carried on the packet, which is the peer
				// socket that sent the request.
				bridge.send(new DatagramPacket(t.getData(), t.getOffset() + 8, t.getLength() - 8, t.getAddress(), t.getPort()));
			}
		});
	}

	interface Loop {
		void run() throws Exception;
	}

	/**
	 * An exception ends the loop after its stack trace. That thread then stays stopped for the
	 * rest of the run.
	 */
	private static void daemon(Loop loop) {
		Thread t = new Thread(() -> {
			try {
				loop.run();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		t.setDaemon(true);
		t.start();
	}

	public L2tpTestPeer(int tunnelId, int sessionId) throws Exception {
		startServer();
		this.tunnelId = (short) tunnelId;
		this.sessionId = (short) sessionId;
		socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		// A lost answer fails the test after 5 s instead of hanging it.
		socket.setSoTimeout(5000);
	}

	/**
	 * AVP header: the M bit plus a 10-bit length (6 + value), vendor 0, then the type. For
	 * example, avp(9, s(77)) gives 80 08 00 00 00 09 00 4d.
	 */
	static byte[] avp(int type, byte[] value) {
		return ByteBuffer.allocate(6 + value.length).putShort((short) (0x8000 | (6 + value.length))).putShort((short) 0)
				.putShort((short) type).put(value).array();
	}

	static byte[] s(int v) {
		return ByteBuffer.allocate(2).putShort((short) v).array();
	}

	/** sends a control message (type AVP first) and returns the server's answer */
	byte[] control(int type, byte[]... avps) throws Exception {
		// The Message Type AVP must come first. type() reads it at offset 18 (12-byte header +
		// 6-byte AVP header).
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(avp(0, s(type)));
		for (byte[] a : avps)
			body.write(a);
		// 0xC802 sets the T, L and S bits with version 2. ns++ sends the current Ns and then
		// advances it.
		ByteBuffer m = ByteBuffer.allocate(12 + body.size()).putShort((short) 0xC802).putShort((short) (12 + body.size()))
				.putShort(serverTunnel).putShort(serverSession).putShort(ns++).putShort(nr).put(body.toByteArray());
		send(m.array());
		byte[] r = receive(true);
		// Nr becomes the server's Ns + 1 only for a non-ZLB. A 12-byte ZLB takes no sequence
		// number and is not acknowledged.
		nr = (short) (ByteBuffer.wrap(r).getShort(8) + (r.length > 12 ? 1 : 0));
		return r;
	}

	private void send(byte[] b) throws Exception {
		socket.send(new DatagramPacket(b, b.length, bridge.getLocalSocketAddress()));
	}

	private byte[] receive(boolean control) throws Exception {
		while (true) {
			DatagramPacket p = new DatagramPacket(new byte[2000], 2000);
			socket.receive(p);
			byte[] b = java.util.Arrays.copyOf(p.getData(), p.getLength());
			// The T bit (0x80 of the first byte) separates control from data. Messages of the
			// other kind are dropped while waiting.
			if (((b[0] & 0x80) != 0) == control)
				return b;
		}
	}

	/** message type of a control message (0 for a ZLB) */
	static int type(byte[] m) {
		return m.length == 12 ? 0 : ByteBuffer.wrap(m).getShort(18);
	}

	/** the short value of an AVP of a control message */
	static int avpValue(byte[] m, int type) {
		ByteBuffer b = ByteBuffer.wrap(m);
		// Walks the AVPs using the 10-bit length. The value is read as a signed short, so values
		// above 0x7FFF come back negative. Returns -1 when the AVP is absent.
		for (int off = 12; off + 6 <= m.length; off += b.getShort(off) & 0x3FF)
			if (b.getShort(off + 4) == type)
				return b.getShort(off + 6);
		return -1;
	}

	/** SCCRQ, SCCCN, ICRQ, ICCN: the tunnel and session are up */
	public void open() throws Exception {
		// SCCRQ with Protocol Version, Host Name and our Assigned Tunnel ID. The server's tunnel
		// id is taken from AVP 9 of its SCCRP.
		sccrp = control(1, avp(2, s(0x100)), avp(7, "peer".getBytes()), avp(9, s(tunnelId)));
		assertEquals(2, type(sccrp));
		serverTunnel = (short) avpValue(sccrp, 9);
		assertEquals(0, type(control(3)));
		// ICRQ with Assigned Session ID and a 4-byte Call Serial Number. ICRP is type 11, and
		// SCCCN and ICCN are answered by ZLBs only.
		byte[] icrp = control(10, avp(14, s(sessionId)), avp(15, new byte[4]));
		assertEquals(11, type(icrp));
		serverSession = (short) avpValue(icrp, 14);
		assertEquals(0, type(control(12)));
	}

	/** sends a PPP packet (code, id, data) of the protocol */
	void ppp(int proto, int code, int id, byte[] data) throws Exception {
		// The PPP length counts code, id, length and data: 4 + data.length.
		ppp(proto, ByteBuffer.allocate(4 + data.length).put((byte) code).put((byte) id).putShort((short) (4 + data.length)).put(data).array());
	}

	void ppp(int proto, byte[] payload) throws Exception {
		// 0x4002 means data, L bit, version 2, no sequence numbers. 0xFF03 is the PPP address and
		// control, so the protocol sits at offset 10 and the payload at 12.
		ByteBuffer m = ByteBuffer.allocate(12 + payload.length).putShort((short) 0x4002).putShort((short) (12 + payload.length))
				.putShort(serverTunnel).putShort(serverSession).putShort((short) 0xFF03).putShort((short) proto).put(payload);
		send(m.array());
	}

	/** the next PPP payload of the protocol the server sends (header checked) */
	byte[] receivePpp(int proto) throws Exception {
		while (true) {
			ByteBuffer b = ByteBuffer.wrap(receive(false));
			assertEquals(tunnelId, b.getShort(4));
			assertEquals(sessionId, b.getShort(6));
			if (b.getShort(10) == (short) proto)
				return java.util.Arrays.copyOfRange(b.array(), 12, b.limit());
		}
	}

	/** whether nothing more of the protocol arrives within a second */
	boolean silent(int proto) throws Exception {
		// Packets of other protocols read in the meantime are discarded. The 5 s timeout is
		// restored even on failure.
		socket.setSoTimeout(1000);
		try {
			receivePpp(proto);
			return false;
		} catch (SocketTimeoutException e) {
			return true;
		} finally {
			socket.setSoTimeout(5000);
		}
	}

	/** LCP up to the CHAP challenge; returns the challenge packet */
	public byte[] lcpToChallenge() throws Exception {
		// Configure-Request with MRU 0x0578 = 1400 and magic number 01 02 03 04. The server must
		// ask for CHAP (c2 23) with MD5 (algorithm 5) and reject something from our id 1.
		ppp(0xC021, 1, 1, new byte[] { 1, 4, 5, 0x78, 5, 6, 1, 2, 3, 4 });
		byte[] req = receivePpp(0xC021);
		assertEquals(1, req[0]);
		assertEquals("03 05 c2 23 05", hex(req, 4, 5));
		byte[] rej = receivePpp(0xC021);
		assertEquals(4, rej[0]);
		assertEquals(1, rej[1]);
		// Turning the server's request into a Configure-Ack (code 2) keeps its id and options, as
		// an Ack must.
		req[0] = 2;
		ppp(0xC021, req);
		// Re-requested with no options after the reject, so the server can Ack it.
		ppp(0xC021, 1, 2, new byte[0]);
		assertEquals(2, receivePpp(0xC021)[0]);
		byte[] challenge = receivePpp(0xC223);
		assertEquals(1, challenge[0]);
		// The challenge value is 16 bytes, at offset 5 of the packet.
		assertEquals(16, challenge[4]);
		return challenge;
	}

	/** IPCP: the address asked for, Nak with the user's address and the server's request, then the address acked */
	void ipcp() throws Exception {
		ppp(0x8021, 1, 1, new byte[] { 3, 6, 0, 0, 0, 0 });
		assertEquals(3, receivePpp(0x8021)[0]);
		assertEquals(1, receivePpp(0x8021)[0]);
		ppp(0x8021, 1, 2, new byte[] { 3, 6, 10, 9, 0, 2 });
		assertEquals(2, receivePpp(0x8021)[0]);
	}

	/** the CHAP response to the challenge with that secret; returns the server's answer code */
	public int chap(byte[] challenge, String name, String secret) throws Exception {
		// MD5 over id, secret and challenge, in that order. Any other order gives a different
		// digest and a Failure.
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(challenge[1]);
		md.update(secret.getBytes());
		md.update(challenge, 5, 16);
		byte[] v = md.digest();
		// The Response (code 2) must reuse the challenge's id. Its body is the value size 16, the
		// digest, then the name.
		ppp(0xC223, 2, challenge[1], ByteBuffer.allocate(17 + name.length()).put((byte) 16).put(v).put(name.getBytes()).array());
		return receivePpp(0xC223)[0];
	}

	static String hex(byte[] b, int off, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = off; i < off + len; i++)
			sb.append(i > off ? " " : "").append(String.format("%02x", b[i] & 0xFF));
		return sb.toString();
	}

	@Override
	public void close() {
		// what the heartbeat does after 120 s without traffic
		L2tpTunnelContext.close(L2tpTunnelContext.findByTunnelId(serverTunnel));
		// Closing the tunnel first lets the next peer start on a server with no leftover tunnel.
		socket.close();
	}
}
