package jalrenia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.elviro.common.AppConfig;
import com.elviro.common.encrypt.DesEncrypter;
import com.elviro.vpn.common.type.User;

import app.hibernate.HibernateHelper;
import app.l2tp.L2tpTestPeer;
import vpn.VpnServer;

/** Server mode: L2TP users are the VPN's users from the database. */
public class L2tpAuthenticatorTest {

	@Test
	public void chapWithDatabaseUser() throws Exception {
		// Deletes any leftover carol row first, so repeated runs save a fresh user.
		HibernateHelper.executeWithParams(null, "delete", "delete from User where username='carol'", null);
		User u = new User();
		u.setUid(4711);
		u.setUsername("carol");
		// Stored in the ENC:-prefixed encrypted form, not as plain text.
		u.setPassword("ENC:" + DesEncrypter.getInstance().encrypt("dbsecret"));
		u.setIp("10.9.0.5");
		HibernateHelper.save(u);
		VpnServer.getInstance().addAuthListener(new L2tpAuthenticator());
		// Only set for the peer exchange, and always cleared in finally.
		AppConfig.setRunning(true);
		try (L2tpTestPeer peer = new L2tpTestPeer(81, 59)) {
			peer.open();
			byte[] challenge = peer.lcpToChallenge();
			// Same challenge both times: CHAP Failure (4) for the wrong password, then Success
			// (3).
			assertEquals(4, peer.chap(challenge, "carol", "wrong"));
			assertEquals(3, peer.chap(challenge, "carol", "dbsecret"));
		} finally {
			AppConfig.setRunning(false);
		}
	}
}
