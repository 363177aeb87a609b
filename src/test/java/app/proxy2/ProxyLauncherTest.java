package app.proxy2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.jupiter.api.Test;

public class ProxyLauncherTest {

	@Test
	void launcherStartsTheUdpRelayToTheRemoteHost() throws Exception {
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		try (DatagramSocket echo = new DatagramSocket(0, lo); DatagramSocket client = new DatagramSocket(0, lo)) {
			Thread t = new Thread(() -> {
				try {
					DatagramPacket p = new DatagramPacket(new byte[512], 512);
					echo.receive(p);
					byte[] reply = ("echo:" + new String(p.getData(), 0, p.getLength())).getBytes();
					echo.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
				} catch (Exception e) {
				}
			});
			t.setDaemon(true);
			t.start();
			ProxyTestSupport.configure("transparent_udp_proxy", "serverName", "UDP relay test", "listenPort", "0",
					"listenAddr", "127.0.0.1", "remoteHost", "127.0.0.1", "remotePort",
					String.valueOf(echo.getLocalPort()), "relayTimeout", "30");
			ProxyLauncher.main(new String[0]);
			int relay = ProxyTestSupport.port(ProxyTestSupport.awaitListening(ProxyManager.findService("transparent_udp_proxy")));

			client.setSoTimeout(5000);
			client.send(new DatagramPacket("ping".getBytes(), 4, lo, relay));
			DatagramPacket answer = new DatagramPacket(new byte[512], 512);
			client.receive(answer);
			assertEquals("echo:ping", new String(answer.getData(), 0, answer.getLength()));
			assertEquals(relay, answer.getPort());
		}
	}
}
