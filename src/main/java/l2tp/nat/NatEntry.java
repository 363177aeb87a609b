package l2tp.nat;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.pcap4j.util.MacAddress;

/**
 * A NAT table entry: the address, port and MAC of the client a flow belongs to, when it was registered and whether it is open.
 */
public class NatEntry {
	private static final Map<FlowKey, NatEntry> table = new ConcurrentHashMap<FlowKey, NatEntry>();

	private InetAddress remoteAddress;
	private MacAddress remoteMac;
	private short remotePort;
	private boolean established = true;
	private long timestamp = System.currentTimeMillis();

	public static NatEntry lookup(FlowKey key) {
		return table.get(key);
	}

	public static void register(FlowKey key, NatEntry entry) {
		entry.timestamp = System.currentTimeMillis();
		table.put(key, entry);
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setEstablished(boolean established) {
		this.established = established;
	}

	public void setRemoteAddress(InetAddress remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	public void setRemoteMac(MacAddress remoteMac) {
		this.remoteMac = remoteMac;
	}

	public void setRemotePort(short remotePort) {
		this.remotePort = remotePort;
	}

	public InetAddress getAddress() {
		return remoteAddress;
	}

	public MacAddress getMac() {
		return remoteMac;
	}
}
