package app.net;

/**
 * Host filter of a proxy service: the target hosts it refuses to reach
 * (IpFilterServer.isHostBlocked), read from "&lt;section&gt;.hostFilter".
 */
public class ClientSocketFactory extends ChannelOptions {

	public ClientSocketFactory() {
		super();
		setName("hostFilter");
	}
}
