package app.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

import dnsrecord.AddressRecord;
import dnsrecord.SoaRecord;

/** The virtual DNS server on UDP 127.0.0.1:53 (needs root), queried with dnsjava. */
public class ServerConfigTest {

	static final String ZONE = "vdns.vendor.example";

	@BeforeAll
	static void start() throws Exception {
		NetworkSettings.setLocalAddress(InetAddress.getByName("127.0.0.1"));
		Zone zone = new Zone(ZONE, new SoaRecord(ZONE, ZONE, "root.one." + ZONE, 11, 28800, 7200, 604800, 86400));
		zone.addRecord("alice", new AddressRecord(0, "10.8.0.5"));
		ServerConfig.getInstance().addZone(zone);
		ServerConfig.getInstance().startWorker();
		// Up to 11 attempts, 200 ms apart, then the last IOException is rethrown.
		for (int i = 0;; i++) { // until the worker thread has bound its socket
			try {
				query("alice." + ZONE);
				break;
			} catch (java.io.IOException e) {
				if (i == 10)
					throw e;
				Thread.sleep(200);
			}
		}
	}

	@AfterAll
	static void stop() {
		ServerConfig.getInstance().stopWorker();
	}

	static Message query(String name) throws Exception {
		SimpleResolver r = new SimpleResolver(InetAddress.getByName("127.0.0.1"));
		r.setTimeout(Duration.ofSeconds(2));
		return r.send(Message.newQuery(Record.newRecord(Name.fromString(name + "."), Type.A, DClass.IN)));
	}

	@Test
	public void answersHostsOfTheZoneOverUdp() throws Exception {
		// Mixed case must still match the lower-case "alice".
		Message a = query("Alice." + ZONE);
		assertEquals(Rcode.NOERROR, a.getRcode());
		assertEquals("10.8.0.5", ((ARecord) a.getSection(Section.ANSWER).get(0)).getAddress().getHostAddress());

		// An unknown host inside the zone gets NXDOMAIN with the zone's SOA in the authority
		// section.
		Message nx = query("bob." + ZONE);
		assertEquals(Rcode.NXDOMAIN, nx.getRcode());
		assertEquals(Type.SOA, nx.getSection(Section.AUTHORITY).get(0).getType());
	}

	@Test
	public void malformedAndForeignQueriesGetNoReply() throws Exception {
		try (DatagramSocket s = new DatagramSocket()) {
			s.setSoTimeout(500);
			// After a 12-byte header (id, flags 0x0100, one question), the second entry claims a
			// 5-byte label but gives 2 bytes. The third has pointer 0xc00c, aimed at offset 12,
			// where it itself sits.
			byte[][] bad = { { 1, 2, 3 }, // shorter than a header
					{ 0, 7, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 5, 'a', 'l' }, // name cut off
					{ 0, 8, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, (byte) 0xc0, 12, 0, 1, 0, 1 } }; // pointer to itself
			for (byte[] b : bad) {
				s.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), 53));
				assertThrows(SocketTimeoutException.class, () -> s.receive(new DatagramPacket(new byte[512], 512)));
			}
		}
		// a name in no zone: no reply, the client goes on to its next resolver
		assertThrows(java.io.IOException.class, () -> query("www.other.example"));
		// The server still answers after the dropped and foreign queries.
		assertEquals(Rcode.NOERROR, query("alice." + ZONE).getRcode());
	}
}
