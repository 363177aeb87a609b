/*
 * Writes one line to the "session" log per VPN login. The line carries the time initialize() was
 * called, which stays 0 until then.
 */
package session;

import app.log.LogConfig;

import com.elviro.vpn.common.type.PeerInfo;
import com.elviro.vpn.common.type.User;

import org.apache.log4j.Logger;

/** Logs VPN logins (user, address, virtual IP) to the "session" log. */
public final class SessionTracker {
	private static Logger log = LogConfig.getLogger("session");
	private static long started = 0L;

	private SessionTracker() {
	}

	public static void initialize() {
		started = System.currentTimeMillis();
	}

	public static void onLogin(PeerInfo peer, User user) {
		// A null user leaves the virtual IP blank instead of failing.
		log.info("login " + peer.getUserName() + " from " + peer.getRemoteAddress() + ":" + peer.getRemotePort()
				+ " virtual ip " + (user == null ? "" : user.getIp()) + " (tracking since " + started + ")");
	}
}
