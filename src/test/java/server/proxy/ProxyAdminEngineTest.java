package server.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.elviro.common.NetConfig;
import com.elviro.common.ProxyAPI;

import rmi.client.RmiProxyClient;

public class ProxyAdminEngineTest {

	static final String FACADE = "proxy.ProxyAdminService";

	@Test
	void clientsRegisterInvokeTheFacadeAndIdleOnesAreSwept() throws Exception {
		AdminEngineFixture.start();
		ProxyAPI api = RmiProxyClient.lookupProxy("127.0.0.1");
		// A null callback registers without an exported object. Ids are non-negative, and a later
		// registration gets a larger id.
		long idle = RmiProxyClient.registerCallback(null, api);
		long kept = RmiProxyClient.registerCallback(settings -> {
		}, api); // an exported callback
		assertTrue(idle >= 0 && kept > idle);
		assertTrue(api.invoke(FACADE, "getStatuses", new Object[0], idle) instanceof Hashtable);
		assertTrue(api.invoke(FACADE, "loadConfig", new Object[0], kept) instanceof java.util.Properties);
		// a class outside the markers, an unknown method and an unknown id are refused
		assertThrows(RemoteException.class, () -> api.invoke("proxy.SessionEntry", "toString", new Object[0], kept));
		assertThrows(RemoteException.class, () -> api.invoke(FACADE, "noSuch", new Object[0], kept));
		// An id this large has never been handed out.
		assertThrows(RemoteException.class, () -> api.invoke(FACADE, "getStatuses", new Object[0], 1L << 40));

		// statefulProxies is keyed by the id as a string, hence idle + "".
		Field f = ProxyAPIImpl.class.getDeclaredField("statefulProxies");
		f.setAccessible(true);
		Map stateful = (Map) f.get(null);
		assertTrue(stateful.containsKey(idle + "") && stateful.containsKey(kept + ""));
		// only "kept" sends UDP keep-alive touches (8-byte id) until the 60 s sweeper has run
		try (DatagramSocket udp = new DatagramSocket()) {
			// Up to 140 × 500 ms = 70 s, longer than the 60 s sweep interval. The loop stops as
			// soon as idle is dropped.
			for (int i = 0; i < 140 && stateful.containsKey(idle + ""); i++) {
				// The 8-byte id is big-endian, ByteBuffer's default order.
				byte[] id = ByteBuffer.allocate(8).putLong(kept).array();
				udp.send(new DatagramPacket(id, 8, InetAddress.getLoopbackAddress(), NetConfig.getUdpPort()));
				Thread.sleep(500);
			}
		}
		assertFalse(stateful.containsKey(idle + ""), "idle client not dropped");
		assertTrue(stateful.containsKey(kept + ""), "touched client dropped");
		// 0 means the unregistration succeeded, and the entry is gone at once rather than waiting
		// for the sweep.
		assertEquals(0, RmiProxyClient.unregisterCallback(api, kept));
		assertFalse(stateful.containsKey(kept + ""));
	}
}
