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

/** rtsp_proxy: SETUP's client_port is rewritten to the proxy's pair, the reply's server_port too, RTP and RTCP are relayed to the client's address. */
public class RtspProxyHandlerTest {

	static int firstPort(String transport, String param) {
		Matcher m = Pattern.compile(param + "=(\\d+)").matcher(transport);
		assertTrue(m.find(), transport);
		return Integer.parseInt(m.group(1));
	}

	@Test
	void setupIsRewrittenAndRtpReachesTheClient() throws Exception {
		BlockingQueue<String> seen = new ArrayBlockingQueue<>(1);
		try (ServerSocket rtsp = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
				DatagramSocket serverRtp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
				DatagramSocket clientRtp = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"));
				DatagramSocket clientRtcp = new DatagramSocket(clientRtp.getLocalPort() + 1, InetAddress.getByName("127.0.0.2"))) {
			LoopbackServers.daemon(() -> {
				try (Socket c = rtsp.accept()) {
					String setup = LoopbackServers.readUntil(c.getInputStream(), "\r\n\r\n");
					seen.add(setup);
					String transport = setup.substring(setup.toLowerCase().indexOf("transport:") + 10, setup.indexOf("\r\n", setup.toLowerCase().indexOf("transport:"))).trim();
					int proxyRtp = firstPort(transport, "client_port");
					c.getOutputStream().write(("RTSP/1.0 200 OK\r\nCSeq: 1\r\nSession: 42\r\nTransport: " + transport + ";server_port="
							+ serverRtp.getLocalPort() + "-" + (serverRtp.getLocalPort() + 1) + "\r\n\r\n").getBytes());
					Thread.sleep(300);
					serverRtp.send(new DatagramPacket("rtp packet".getBytes(), 10, InetAddress.getByName("127.0.0.1"), proxyRtp));
					serverRtp.send(new DatagramPacket("rtcp packet".getBytes(), 11, InetAddress.getByName("127.0.0.1"), proxyRtp + 1));
					c.getInputStream().read();
				} catch (Exception e) {
				}
			});
			int proxy = port(start("rtsp_proxy(1)", "serverName", "RTSP test", "listenPort", "0", "listenAddr", "127.0.0.1"));
			int c = clientRtp.getLocalPort();
			// the client is on another address than the proxy's own
			try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), proxy, InetAddress.getByName("127.0.0.2"), 0)) {
				s.setSoTimeout(5000);
				s.getOutputStream().write(("SETUP rtsp://127.0.0.1:" + rtsp.getLocalPort() + "/stream/track1 RTSP/1.0\r\nCSeq: 1\r\n"
						+ "Transport: RTP/AVP;unicast;client_port=" + c + "-" + (c + 1) + "\r\n\r\n").getBytes());
				String reply = LoopbackServers.readUntil(s.getInputStream(), "\r\n\r\n");
				String setup = seen.poll(5, TimeUnit.SECONDS);
				assertTrue(setup.startsWith("SETUP rtsp://127.0.0.1:" + rtsp.getLocalPort() + "/stream/track1 RTSP/1.0"), setup);
				assertTrue(firstPort(setup, "client_port") != c, setup);
				assertTrue(reply.startsWith("RTSP/1.0 200 OK") && reply.contains("client_port=" + c + "-" + (c + 1)), reply);
				assertTrue(firstPort(reply, "server_port") != serverRtp.getLocalPort(), reply);

				clientRtp.setSoTimeout(5000);
				DatagramPacket p = new DatagramPacket(new byte[64], 64);
				clientRtp.receive(p);
				assertEquals("rtp packet", new String(p.getData(), 0, p.getLength()));
				clientRtcp.setSoTimeout(5000);
				clientRtcp.receive(p);
				assertEquals("rtcp packet", new String(p.getData(), 0, p.getLength()));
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
			Thread.sleep(300);
			s.getOutputStream().write(("OPTIONS rtsp://127.0.0.1:" + closed + "/x RTSP/1.0\r\nCSeq: 1\r\n\r\n").getBytes());
			String page = readAll(s.getInputStream());
			assertTrue(page.startsWith("HTTP/1.0 551") && page.contains("IO Error connecting to server"), page);
		}
	}
}
