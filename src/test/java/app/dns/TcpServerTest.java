package app.dns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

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

import app.net.ServerConfig;
import app.net.Zone;
import dnsrecord.AddressRecord;
import dnsrecord.SoaRecord;

/** The length-prefixed TCP form of the virtual DNS server on port 53 (needs root). */
public class TcpServerTest {

	@Test
	public void answersOverTcp() throws Exception {
		String zn = "tcp.vendor.example";
		Zone zone = new Zone(zn, new SoaRecord(zn, zn, "root." + zn, 1, 28800, 7200, 604800, 86400));
		zone.addRecord("server", new AddressRecord(0, "10.8.0.1"));
		ServerConfig.getInstance().addZone(zone);
		TcpServer server = new TcpServer(ServerConfig.getInstance());
		server.setDaemon(true);
		server.start();

		SimpleResolver r = new SimpleResolver(InetAddress.getByName("127.0.0.1"));
		r.setTCP(true);
		r.setTimeout(Duration.ofSeconds(2));
		Message a = r.send(Message.newQuery(Record.newRecord(Name.fromString("server." + zn + "."), Type.A, DClass.IN)));
		assertEquals(Rcode.NOERROR, a.getRcode());
		assertEquals("10.8.0.1", ((ARecord) a.getSection(Section.ANSWER).get(0)).getAddress().getHostAddress());
		Message nx = r.send(Message.newQuery(Record.newRecord(Name.fromString("nobody." + zn + "."), Type.A, DClass.IN)));
		assertEquals(Rcode.NXDOMAIN, nx.getRcode());
		// shutdown releases the port and ends the accept thread
		server.shutdown();
		server.join(5000);
		assertFalse(server.isAlive());
		new ServerSocket(53).close();
	}
}
