package app.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class HistoryConfigTest {

	private static HistoryConfig open(String path) {
		HistoryStore.removeInstance(path);
		HistoryStore.getInstance(path).setAbsolute(true);
		return new HistoryConfig(path);
	}

	@Test
	public void secretIsStoredEncryptedAndReadBackAfterReload(@TempDir Path dir) throws Exception {
		String path = new File(dir.toFile(), "conf/secret.properties").getAbsolutePath();
		open(path).setSecret("dbPassword", "s3cret pass");

		Properties onDisk = new Properties();
		try (InputStream in = new FileInputStream(path)) {
			onDisk.load(in);
		}
		String stored = onDisk.getProperty("dbPassword");
		assertTrue(stored.startsWith("ENC:"), stored);
		assertNotEquals("ENC:s3cret pass", stored);

		assertEquals("s3cret pass", open(path).getSecret("dbPassword", null));
	}
}
