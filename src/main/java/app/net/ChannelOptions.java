package app.net;

import java.net.InetAddress;

import app.admin.util.HostList;

/**
 * An address list of a proxy service read from "&lt;section&gt;.&lt;name&gt;"
 * (';'-separated hosts) with a mode flag: mode false = the listed addresses
 * match, mode true = every address not listed matches. The plain list is the
 * listen-address filter ("listenAddr", mode key "listenAddrMode").
 */
public class ChannelOptions extends HostList {

	protected boolean mode = false;

	public ChannelOptions() {
		super();
		setName("listenAddr");
	}

	public boolean getMode() {
		return mode;
	}

	public void setMode(boolean mode) {
		this.mode = mode;
	}

	public boolean matches(String host) {
		boolean listed = containsHost(host);
		return mode ? !listed : listed;
	}

	public boolean matches(InetAddress address) {
		boolean listed = containsAddress(address);
		return mode ? !listed : listed;
	}
}
