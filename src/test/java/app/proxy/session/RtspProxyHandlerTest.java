package app.proxy.session;

import static app.proxy2.ProxyTestSupport.readAll;
import static app.proxy2.ProxyTestSupport.port;
import static app.proxy2.ProxyTestSupport.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** rtsp_proxy: SETUP's client_port is rewritten to the proxy's pair, the reply names the client's own again, RTP and RTCP are relayed to each client's address. */
public class RtspProxyHandlerTest {

	/**
	 * first number after "param=": "client_port=5000-5001" gives 5000.
	 */
	static int firstPort(String transport, String param) {
		Matcher m = Pattern.compile(param + "=(\\d+)").matcher(transport);
		assertTrue(m.find(), transport);
		return Integer.parseInt(m.group(1));
	}

	/** The client's SETUP through the proxy: the answer must name the client's own ports; returns the RTSP connection. */
	static Socket setup(int proxy, String clientAddr, int rtspPort, int serverRtp, String track, int c) throws Exception {
		// binding the client to its own loopback address lets the proxy tell clients apart by
		// address.
		Socket s = new Socket(InetAddress.getByName("127.0.0.1"), proxy, InetAddress.getByName(clientAddr), 0);
		s.setSoTimeout(5000);
		s.getOutputStream().write(("SETUP rtsp://127.0.0.1:" + rtspPort + "/stream/" + track + " RTSP/1.0\r\nCSeq: 3\r\n"
				+ "Transport: RTP/AVP;unicast;client_port=" + c + "-" + (c + 1) + "\r\n\r\n").getBytes());
		String reply = LoopbackServers.readUntil(s.getInputStream(), "\r\n\r\n");
		// the proxy must put the client's own port pair back into the reply.
		assertTrue(reply.startsWith("RTSP/1.0 200 OK") && reply.contains("client_port=" + c + "-" + (c + 1)), reply);
		// server_port must be rewritten away from the server's real RTP port.
		assertTrue(firstPort(reply, "server_port") != serverRtp, reply);
		return s;
	}

	/** Waits for the next RTP and RTCP packet of the client's own stream, after dropping those already queued. */
	static void receiveOwn(DatagramSocket rtp, DatagramSocket rtcp, String track) throws Exception {
		DatagramPacket p = new DatagramPacket(new byte[64], 64);
		for (DatagramSocket d : new DatagramSocket[] { rtp, rtcp }) {
			// a 1 ms timeout drains anything queued, so the packet received next proves relaying
			// is still going on now.
			d.setSoTimeout(1);
			try {
				while (true)
					d.receive(p);
			} catch (java.net.SocketTimeoutException drained) {
			}
			d.setSoTimeout(5000);
			d.receive(p);
			assertEquals((d == rtp ? "rtp " : "rtcp ") + track, new String(p.getData(), 0, p.getLength()));
		}
	}

	@Test
	void twoClientsAtOnceEachGetTheirOwnMedia() throws Exception {
		// room for two SETUPs; a third add would throw inside the server thread and end that
		// session silently.
		BlockingQueue<String> seen = new ArrayBlockingQueue<>(2);
		try (ServerSocket rtsp = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
				DatagramSocket serverRtp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
				DatagramSocket aRtp = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"));
				DatagramSocket aRtcp = new DatagramSocket(aRtp.getLocalPort() + 1, InetAddress.getByName("127.0.0.2"));
				DatagramSocket bRtp = new DatagramSocket(0, InetAddress.getByName("127.0.0.3"));
				DatagramSocket bRtcp = new DatagramSocket(bRtp.getLocalPort() + 1, InetAddress.getByName("127.0.0.3"))) {
			// the RTSP server answers each SETUP and then streams, with the track's name, to the ports it was given
			LoopbackServers.daemon(() -> {
				while (true) {
					try {
						Socket c = rtsp.accept();
						LoopbackServers.daemon(() -> {
							try (c) {
								String setup = LoopbackServers.readUntil(c.getInputStream(), "\r\n\r\n");
								seen.add(setup);
								// 8 is the length of "/stream/", so the track name runs up to "
								// RTSP/1.0".
								String track = setup.substring(setup.indexOf("/stream/") + 8, setup.indexOf(" RTSP/1.0"));
								// header name found case-insensitively; 10 is the length of
								// "transport:".
								String transport = setup.substring(setup.toLowerCase().indexOf("transport:") + 10, setup.indexOf("\r\n", setup.toLowerCase().indexOf("transport:"))).trim();
								int proxyRtp = firstPort(transport, "client_port");
								c.getOutputStream().write(("RTSP/1.0 200 OK\r\nCSeq: 3\r\nSession: " + track + "\r\nTransport: " + transport + ";server_port="
										+ serverRtp.getLocalPort() + "-" + (serverRtp.getLocalPort() + 1) + "\r\n\r\n").getBytes());
								// 300 × 50 ms ≈ 15 s of media per session, longer than the test
								// waits.
								for (int i = 0; i < 300; i++) {
									// lengths are "rtp " (4) or "rtcp " (5) plus the track name;
									// RTCP goes to the RTP port + 1.
									serverRtp.send(new DatagramPacket(("rtp " + track).getBytes(), track.length() + 4, InetAddress.getByName("127.0.0.1"), proxyRtp));
									serverRtp.send(new DatagramPacket(("rtcp " + track).getBytes(), track.length() + 5, InetAddress.getByName("127.0.0.1"), proxyRtp + 1));
									Thread.sleep(50);
								}
							} catch (Exception e) {
							}
						});
					} catch (Exception e) {
						// accept fails once the try closes rtsp, which ends the accepting thread.
						return;
					}
				}
			});
			int proxy = port(start("rtsp_proxy(1)", "serverName", "RTSP test", "listenPort", "0", "listenAddr", "127.0.0.1"));
			// each client is on another address than the proxy's own; both number their SETUP alike
			try (Socket a = setup(proxy, "127.0.0.2", rtsp.getLocalPort(), serverRtp.getLocalPort(), "a", aRtp.getLocalPort())) {
				String forwarded = seen.poll(5, TimeUnit.SECONDS);
				assertTrue(forwarded.startsWith("SETUP rtsp://127.0.0.1:" + rtsp.getLocalPort() + "/stream/a RTSP/1.0"), forwarded);
				// the server must be given the proxy's port, not the client's.
				assertTrue(firstPort(forwarded, "client_port") != aRtp.getLocalPort(), forwarded);
				receiveOwn(aRtp, aRtcp, "a");
				try (Socket b = setup(proxy, "127.0.0.3", rtsp.getLocalPort(), serverRtp.getLocalPort(), "b", bRtp.getLocalPort())) {
					receiveOwn(bRtp, bRtcp, "b");
					receiveOwn(aRtp, aRtcp, "a");
				}
				// one client closing leaves the other's media running
				Thread.sleep(500);
				receiveOwn(aRtp, aRtcp, "a");
			}
		}
	}

	@Test
	void malformedRequestIsDroppedAndUnreachableServerGives551() throws Exception {
		int proxy = port(start("rtsp_proxy(2)", "serverName", "RTSP errors", "listenPort", "0", "listenAddr", "127.0.0.1"));
		int closed;
		try (ServerSocket ss = new ServerSocket(0)) {
			closed = ss.getLocalPort();
		}
		try (Socket s = new Socket("127.0.0.1", proxy)) {
			s.setSoTimeout(5000);
			// not an RTSP request line and no server yet: nothing to pass it to, the connection stays usable
			s.getOutputStream().write("HELLO THERE\r\n\r\n".getBytes());
			// lets the malformed request be handled on its own before OPTIONS follows.
			Thread.sleep(300);
			s.getOutputStream().write(("OPTIONS rtsp://127.0.0.1:" + closed + "/x RTSP/1.0\r\nCSeq: 1\r\n\r\n").getBytes());
			String page = readAll(s.getInputStream());
			// the error reply uses an HTTP/1.0 status line, not RTSP/1.0.
			assertTrue(page.startsWith("HTTP/1.0 551") && page.contains("IO Error connecting to server"), page);
		}
	}
}
