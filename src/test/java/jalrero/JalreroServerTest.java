package jalrero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The jalrero DDNS server on 127.0.0.1:7088 as DdnsUpdater starts it, asked by the VPN's JalreroClient. */
public class JalreroServerTest {

	@Test
	@SuppressWarnings("unchecked")
	public void updateAndQuery() throws Exception {
		JalreroServer.main(null);
		// the client's DDNS hosts, pointed at this machine
		Field f = JalreroClient.class.getDeclaredField("servers");
		f.setAccessible(true);
		List<String> servers = (List<String>) f.get(null);
		servers.clear();
		servers.add("127.0.0.1");

		JalreroClient client = JalreroClient.getInstance();
		String name = "home.jalrero.test";
		assertEquals(JalreroMessageTypes.ERR_BAD_PASSWORD, client.update(name, "alice", "wrong"));
		// The accepted password is the shortHash of the user name followed by the host name. A
		// return of 0 means the update succeeded.
		assertEquals(0, client.update(name, "alice", JalreroPasswordUtil.shortHash("alice" + name)));
		// The record holds the address the update was sent from.
		assertEquals("127.0.0.1", client.queryWithServer(name, false, "127.0.0.1"));

		assertNull(client.queryWithServer("unknown.jalrero.test", false, "127.0.0.1"));
		assertEquals(JalreroMessageTypes.ERR_NO_RECORD, client.getErrorCode("unknown.jalrero.test"));
	}
}
