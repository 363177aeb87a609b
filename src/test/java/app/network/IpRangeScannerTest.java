package app.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class IpRangeScannerTest {

	@Test
	public void listsTheFollowingAddressesOfTheSubnet() {
		IpRangeScanner.main(new String[0]); // an empty main: nothing to run
		// The addresses after .250 in the /24 stop at .254, well before the limit of 65535.
		assertEquals("[192.168.1.251, 192.168.1.252, 192.168.1.253, 192.168.1.254]",
				IpRangeScanner.listAddressRange("255.255.255.0", "192.168.1.250", 65535).toString());
	}
}
