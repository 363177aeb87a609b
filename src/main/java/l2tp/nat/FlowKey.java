package l2tp.nat;

import java.net.InetAddress;

/**
 * The key of a NAT flow: IP protocol, the remote host's address, the client's port and the remote host's port.
 */
public class FlowKey {
	private final byte protocol;
	private final InetAddress address;
	private final int srcPort;
	private final int dstPort;

	public FlowKey(byte protocol, InetAddress address, int srcPort, int dstPort) {
		this.protocol = protocol;
		this.address = address;
		this.srcPort = srcPort;
		this.dstPort = dstPort;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FlowKey)) {
			return false;
		}
		FlowKey k = (FlowKey) o;
		return protocol == k.protocol && srcPort == k.srcPort && dstPort == k.dstPort
				&& (address == null ? k.address == null : address.equals(k.address));
	}

	@Override
	public int hashCode() {
		return ((protocol * 31 + (address == null ? 0 : address.hashCode())) * 31 + srcPort) * 31 + dstPort;
	}
}
