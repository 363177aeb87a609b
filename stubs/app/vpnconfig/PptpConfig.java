// Stands in for the PPTP server entry of macOS Server's vpnd settings (the "com.vpn.pptp" dictionary of
// /Library/Preferences/SystemConfiguration/com.apple.RemoteAccessServers.plist): the plist keys are kept as
// properties; lists (address range, DNS servers) as comma-separated values. VpnServerManager loads and saves it.
package app.vpnconfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class PptpConfig {

	final Properties props;

	PptpConfig(Properties props) {
		this.props = props;
	}

	public List getDestAddressRanges() {
		return getList("IPv4.DestAddressRanges");
	}

	public int getMppeKeySize128() {
		return Integer.parseInt(props.getProperty("PPP.MPPEKeySize128", "0"));
	}

	public int getMppeKeySize40() {
		return Integer.parseInt(props.getProperty("PPP.MPPEKeySize40", "0"));
	}

	public List getDnsServers() {
		return getList("DNS.OfferedServerAddresses");
	}

	public void putProperty(String key, Object value) {
		if (value instanceof List) {
			StringBuilder sb = new StringBuilder();
			for (Iterator it = ((List) value).iterator(); it.hasNext();)
				sb.append(it.next()).append(it.hasNext() ? "," : "");
			props.setProperty(key, sb.toString());
		} else
			props.setProperty(key, String.valueOf(value));
	}

	private List getList(String key) {
		String v = props.getProperty(key, "");
		return v.isEmpty() ? new ArrayList() : new ArrayList(Arrays.asList(v.split(",")));
	}
}
