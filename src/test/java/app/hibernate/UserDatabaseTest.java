package app.hibernate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.elviro.vpn.common.type.User;
import com.elviro.vpn.server.UserDao;

/** The user database in the test working directory (db/vpndb.*): create, find, merge, page. */
public class UserDatabaseTest {

	private static User user(int id, String name) {
		User u = new User();
		u.setUid(id);
		u.setUsername(name);
		u.setPassword("ENC:x");
		u.setIp("10.0.0." + id);
		return u;
	}

	private static List<String> names(List users) {
		List<String> names = new ArrayList<String>();
		for (Object u : users)
			names.add(((User) u).getUsername());
		return names;
	}

	@Test
	public void createFindMergeAndPage() throws Exception {
		HibernateHelper.executeWithParams(null, "delete", "delete from User", null);
		for (int i = 1; i <= 5; i++)
			HibernateHelper.save(user(i, "user" + i));
		assertTrue(new File("db/vpndb.properties").exists());

		User found = UserDao.findUserByName("user3");
		assertEquals(3, found.getUid().intValue());
		assertEquals("10.0.0.3", found.getIp());
		assertNull(UserDao.findUserByName("nobody"));

		found.setEmail("u3@example.org");
		HibernateHelper.merge(found);
		assertEquals("u3@example.org", UserDao.findUserByName("user3").getEmail());

		// an id that is taken is refused and nothing is added
		assertThrows(Exception.class, () -> HibernateHelper.save(user(3, "other")));
		assertNull(UserDao.findUserByName("other"));

		PagedHqlQuery query = new PagedHqlQuery("from User", "order by username", null);
		assertEquals(5, query.fetchTotalCount());
		assertEquals(List.of("user3", "user4"), names(query.fetchPage(2, 2)));
		query.setOrder("username", false);
		assertEquals(List.of("user5", "user4"), names(query.fetchPage(0, 2)));
		// the bind parameters' where clause goes before the order
		Hashtable<String, String> byIp = new Hashtable<String, String>();
		byIp.put("ip", "10.0.0.3");
		assertEquals(List.of("user3"), names(new PagedHqlQuery("from User", "order by username", byIp).fetchPage(0, 2)));
		assertEquals(5, UserDao.listUsers().size());
	}
}
