package app.proxy2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
import java.net.Socket;

import org.junit.jupiter.api.Test;

import app.proxy2.status.ServiceStatus;

public class ProxyManagerTest {

	@Test
	void reportsRunningServicesAndStopClosesTheListener() throws Exception {
		int port = ProxyTestSupport.port(ProxyTestSupport.start("irc_proxy", "serverName", "IRC relay test",
				"listenPort", "0", "listenAddr", "127.0.0.1", "remoteHost", "127.0.0.1", "remotePort", "6667"));
		assertTrue(ProxyManager.isServiceRunning("irc_proxy"));
		assertEquals(1, ((ServiceStatus) ProxyManager.getServiceStatuses().get("irc_proxy")).getCode());

		// "all" and unknown names create no server and must not leave a null in the running list
		assertNull(ProxyManager.startService("all"));
		assertNull(ProxyManager.startService("no_such_proxy"));
		assertTrue(ProxyManager.getServiceStatuses().containsKey("irc_proxy"));

		ProxyManager.stopService("irc_proxy");
		assertFalse(ProxyManager.isServiceRunning("irc_proxy"));
		Thread.sleep(300);
		assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
	}
}
