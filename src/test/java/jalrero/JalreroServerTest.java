package jalrero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.elviro.common.encrypt.DesEncrypter;
import com.elviro.vpn.common.type.User;

import app.hibernate.HibernateHelper;

/** The jalrero DDNS server on 127.0.0.1:7088 as DdnsUpdater starts it, asked by the VPN's JalreroClient. */
public class JalreroServerTest {

	@Test
	@SuppressWarnings("unchecked")
	public void updateAndQuery() throws Exception {
		JalreroServer.main(null);
		// the updates are made with a VPN account's password
		HibernateHelper.executeWithParams(null, "delete", "delete from User where username='alice'", null);
		User alice = new User();
		alice.setUid(917);
		alice.setUsername("alice");
		alice.setPassword("ENC:" + DesEncrypter.getInstance().encrypt("s3cret"));
		alice.setIp("10.0.0.117");
		HibernateHelper.save(alice);
		// the client's DDNS hosts, pointed at this machine
		Field f = JalreroClient.class.getDeclaredField("servers");
		f.setAccessible(true);
		List<String> servers = (List<String>) f.get(null);
		servers.clear();
		servers.add("127.0.0.1");

		JalreroClient client = JalreroClient.getInstance();
		String name = "home.jalrero.test";
		assertEquals(JalreroMessageTypes.ERR_BAD_PASSWORD, client.update(name, "alice", "wrong"));
		assertEquals(JalreroMessageTypes.ERR_BAD_PASSWORD, client.update(name, "alice", JalreroPasswordUtil.shortHash("alice" + name)));
		assertEquals(0, client.update(name, "alice", "s3cret"));
		assertEquals("127.0.0.1", client.queryWithServer(name, false, "127.0.0.1"));

		assertNull(client.queryWithServer("unknown.jalrero.test", false, "127.0.0.1"));
		assertEquals(JalreroMessageTypes.ERR_NO_RECORD, client.getErrorCode("unknown.jalrero.test"));
	}
}
