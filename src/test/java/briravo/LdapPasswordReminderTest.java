package briravo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import app.mail.SmtpSink;

public class LdapPasswordReminderTest {
	private static final long DAY = 24L * 3600 * 1000;

	private static String adTime(long daysAgo) {
		return "" + ((System.currentTimeMillis() - daysAgo * DAY - 3600 * 1000) * 10000 + 116444736000000000L);
	}

	private static void user(InMemoryDirectoryServer ds, String name, long daysAgo, int uac) throws Exception {
		ds.add("dn: cn=" + name + ",dc=example,dc=com", "objectClass: person", "sAMAccountType: 805306368",
				"sAMAccountName: " + name, "mail: " + name + "@example.test", "userAccountControl: " + uac,
				"pwdLastSet: " + adTime(daysAgo));
	}

	@Test
	public void mailsUsersWhosePasswordIsAboutToExpireAndReportsToAdmin() throws Exception {
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		cfg.setSchema(null);
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
				java.net.InetAddress.getByName("127.0.0.1"), 0, null));
		cfg.addAdditionalBindCredentials("cn=admin,dc=example,dc=com", "adpw");
		// Active Directory takes the down-level name DOMAIN\\user as bind name
		cfg.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			@Override
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest r) {
				if (r.getRequest().getBindDN().equals("EXAMPLE\\admin")) {
					r.setRequest(new SimpleBindRequest("cn=admin,dc=example,dc=com", r.getRequest().getPassword().getValue()));
				}
			}
		});
		InMemoryDirectoryServer ds = new InMemoryDirectoryServer(cfg);
		ds.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
		user(ds, "alice", 85, 512); // expires in 5 days
		user(ds, "bob", 10, 512); // fine
		user(ds, "carol", 85, 512 | 0x10000); // password never expires
		user(ds, "dave", 85, 512 | 0x2); // disabled
		ds.startListening();

		Path dir = Files.createTempDirectory("ldaprem");
		String oldDir = System.getProperty("user.dir");
		// the mails go over SMTPS with a self-made certificate that this JVM trusts
		String ks = dir.resolve("smtp.p12").toString();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", ks,
				"-storetype", "PKCS12", "-storepass", "secret1", "-keyalg", "RSA", "-alias", "smtp", "-dname", "CN=127.0.0.1",
				"-validity", "2").start();
		assertEquals(0, keytool.waitFor());
		for (String p : new String[] { "keyStore", "trustStore" }) {
			System.setProperty("javax.net.ssl." + p, ks);
			System.setProperty("javax.net.ssl." + p + "Password", "secret1");
		}
		try (SmtpSink sink = new SmtpSink(null, null, javax.net.ssl.SSLServerSocketFactory.getDefault().createServerSocket(0, 5,
				java.net.InetAddress.getByName("127.0.0.1")))) {
			Properties p = new Properties();
			p.putAll(java.util.Map.of("domain", "EXAMPLE", "domainUser", "admin", "domainPwd", "adpw",
					"domainControler", "127.0.0.1", "ldapPort", "" + ds.getListenPort(), "ldapContextName",
					"dc=example,dc=com", "maxPasswordAge", "90", "daysBeforeExpire", "10", "sendToUser", "true"));
			p.putAll(java.util.Map.of("userMailSubject", "Password", "userMailContent",
					"Dear %username%, your %domain% password expires in %days% day(s).", "userMailContent1", "expired",
					"adminEmail", "admin@example.test", "from", "it@example.test", "smtpHost", "127.0.0.1", "smtpPort",
					"" + sink.getPort(), "needToDoSmtpAuth", "false", "useSSL", "true"));
			try (FileWriter w = new FileWriter(dir.resolve("ldap.properties").toFile())) {
				p.store(w, null);
			}
			System.setProperty("user.dir", dir.toString());
			LdapPasswordReminder.main(new String[0]);

			assertEquals(2, sink.mails.size());
			assertEquals("[alice@example.test]", sink.mails.get(0).to.toString());
			assertTrue(sink.mails.get(0).data.contains("Dear alice, your EXAMPLE password expires in 5 day(s)."));
			assertEquals("[admin@example.test]", sink.mails.get(1).to.toString());
			String report = sink.mails.get(1).data;
			assertTrue(report.contains("The user(alice) password will be expired in 5 day(s)."), report);
			assertFalse(report.contains("bob") || report.contains("carol") || report.contains("dave"), report);
		} finally {
			System.setProperty("user.dir", oldDir);
			ds.shutDown(true);
		}
	}
}
