package session;

/**
 * The virtual MAC address an L2TP client's virtual IP address is bound to.
 */
public class IpSessionRef {
	private final byte[] mac;

	public IpSessionRef(byte[] mac) {
		this.mac = mac;
	}
}
