package vpn;

import app.l2tp.L2tpTunnelContext;

/**
 * Admits L2TP clients into the VPN and looks up their users.
 */
public interface VpnAuthListener {
	/** whether the client's traffic may enter the VPN (login checks, licence session limit) */
	boolean authenticate(L2tpTunnelContext tunnel);

	void onConnected(L2tpTunnelContext tunnel);

	void onDisconnect(L2tpTunnelContext tunnel);

	boolean checkPassword(String name, String password);

	String getUserIp(String name);

	String getUserPassword(String name);
}
