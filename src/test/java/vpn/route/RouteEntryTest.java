package vpn.route;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** the clientRoute text the server keeps and sends in its ifconfig reply: "network=..,netmask=..,gateway=..[,metric=..];" */
public class RouteEntryTest {

	@Test
	void parsesAndFormatsTheClientRouteText() {
		// The second entry has no metric, and the text ends in ";;" with an empty entry.
		String text = "network=10.8.0.0,netmask=255.255.0.0,gateway=192.168.137.1,metric=5;"
				+ "network=172.16.0.0,netmask=255.240.0.0,gateway=192.168.137.1;;";
		List<RouteEntry> routes = RouteEntry.parseRoutes(text);
		// The empty entry is skipped.
		assertEquals(2, routes.size());
		assertEquals("10.8.0.0/255.255.0.0/192.168.137.1/5", line(routes.get(0)));
		// A missing metric parses as 0.
		assertEquals("172.16.0.0/255.240.0.0/192.168.137.1/0", line(routes.get(1)));
		// Formatting always writes metric, so the text does not round-trip byte for byte: metric=0
		// is added and ";;" becomes ";".
		assertEquals("network=10.8.0.0,netmask=255.255.0.0,gateway=192.168.137.1,metric=5;"
				+ "network=172.16.0.0,netmask=255.240.0.0,gateway=192.168.137.1,metric=0;", RouteEntry.formatRoutes(routes));
		// An empty string gives an empty list.
		assertEquals(0, RouteEntry.parseRoutes("").size());
	}

	static String line(RouteEntry r) {
		return r.getNetwork() + "/" + r.getNetmask() + "/" + r.getGateway() + "/" + r.getMetric();
	}
}
