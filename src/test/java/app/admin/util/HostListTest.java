package app.admin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class HostListTest {

	@Test
	public void parsesHostPortWeightAndGoesRoundRobin() {
		HostList list = new HostList();
		// The format is host:port:weight, with each entry ending in ';'.
		list.parseHosts("proxy1.example:8080:3;10.0.0.2:3128:1;");

		assertEquals(2, list.size());
		HostEntry first = list.getCurrentHost();
		assertEquals("proxy1.example", first.getHostName());
		assertEquals(8080, first.getPort());
		assertEquals(3, first.getWeight());

		// Weight 3 does not repeat the first host: nextHost alternates and wraps after the two
		// entries.
		assertEquals("10.0.0.2", list.nextHost().getHostName());
		assertEquals(3128, list.getCurrentHost().getPort());
		assertEquals("proxy1.example", list.nextHost().getHostName());
		// Serialization keeps the order and the trailing ';'.
		assertEquals("proxy1.example:8080:3;10.0.0.2:3128:1;", list.toHostString());
	}

	@Test
	public void findsAndRemovesAnUnresolvedHostByName() {
		HostList list = new HostList();
		// A .invalid name never resolves, so lookup and removal go by name alone.
		list.parseHosts("proxy1.invalid:8080:3;10.0.0.2:3128:1;");
		assertEquals(8080, list.findByName("proxy1.invalid").getPort());
		list.removeByName("proxy1.invalid");
		assertEquals("10.0.0.2:3128:1;", list.toHostString());
	}
}
