package app.proxy.session;

import static app.proxy2.ProxyTestSupport.port;
import static app.proxy2.ProxyTestSupport.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import org.junit.jupiter.api.Test;

public class DnsTransportTest {

	@Test
	void relaysQueriesToTheDnsServerOnPort53() throws Exception {
		DatagramSocket dns;
		try {
			// port 53 needs root (CI runs as root); 127.0.0.2 is not an interface address, so the loop guard lets it pass
			dns = new DatagramSocket(53, InetAddress.getByName("127.0.0.2"));
		} catch (SocketException e) {
			// assumeTrue throws to skip the test when port 53 cannot be bound; the return only
			// satisfies definite assignment of dns, which the compiler cannot see is otherwise
			// unreachable.
			assumeTrue(false, "cannot bind 127.0.0.2:53: " + e.getMessage());
			return;
		}
		try (DatagramSocket server = dns; DatagramSocket client = new DatagramSocket()) {
			// the fake DNS server answers a single datagram, prefixing "answer:" so a relayed
			// reply can't be mistaken for the query echoed back.
			Thread t = new Thread(() -> {
				try {
					DatagramPacket p = new DatagramPacket(new byte[512], 512);
					server.receive(p);
					byte[] reply = ("answer:" + new String(p.getData(), 0, p.getLength())).getBytes();
					server.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
				} catch (Exception e) {
				}
			});
			t.setDaemon(true);
			t.start();
			int relay = port(start("dns_proxy", "serverName", "DNS relay test", "listenPort", "0", "listenAddr",
					"127.0.0.1", "dnsServers", "127.0.0.2", "relayTimeout", "30"));

			// a lost datagram fails the test after 5 s instead of hanging it.
			client.setSoTimeout(5000);
			client.send(new DatagramPacket("query".getBytes(), 5, InetAddress.getByName("127.0.0.1"), relay));
			DatagramPacket answer = new DatagramPacket(new byte[512], 512);
			client.receive(answer);
			assertEquals("answer:query", new String(answer.getData(), 0, answer.getLength()));
		}
	}
}
