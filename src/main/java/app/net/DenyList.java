package app.net;

/**
 * Client access list of a proxy service ("restrictedAccess", mode key
 * "denyMode"): denyMode off refuses the listed clients, denyMode on
 * ("Permit following address") refuses every client not listed.
 */
public class DenyList extends ChannelOptions {

	public DenyList() {
		super();
		setName("restrictedAccess");
	}
}
