package updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.elviro.update.EmoticonIcon;
import com.sun.net.httpserver.HttpServer;

import app.update.AutoUpdater;
import app.update2.Checksums;
import app.update2.FileException;

public class UpdateManagerTest {
	private HttpServer http;
	private Path tmp;
	private String descriptor;
	private byte[] pkg, bad;

	@BeforeEach
	public void serve() throws Exception {
		tmp = Files.createTempDirectory("upd");
		File jar = tmp.resolve("pkg.jar").toFile();
		// A package with four entries. The app folder starts with only readme.txt and run.sh.
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(jar))) {
			for (String[] e : new String[][] { { "lib/app.jar", "new app" }, { "readme.txt", "v2.6" },
					{ "run.sh", "new script" }, { "settings.properties", "x=2" } }) {
				z.putNextEntry(new ZipEntry(e[0]));
				z.write(e[1].getBytes());
			}
		}
		pkg = Files.readAllBytes(jar.toPath());
		bad = pkg.clone();
		// XOR 0x55 flips bits in the middle byte. The length stays the same, so only the checksum
		// can reveal the change.
		bad[bad.length / 2] ^= 0x55; // same size, other content
		// nanoTime makes each test instance use a distinct package URL.
		String name = "pkg" + System.nanoTime();
		// Two upgrade steps. The folder's readme says v2.5, and only the 2.5→2.6 step, with the
		// real size and checksum, is expected to be used.
		descriptor = "<update>\n <upgrade source=\"2.4\" version=\"2.5\" size=\"1\" checksum=\"0\" url=\"old.jar\"/>\n"
				+ " <upgrade source=\"2.5\" version=\"2.6\" size=\"" + pkg.length + "\" checksum=\""
				+ Checksums.checksum(jar) + "\" url=\"%s.jar\"/>\n</update>\n";
		// %s is replaced literally here, not through String.format.
		descriptor = descriptor.replace("%s", name);
		// Loopback only, on an ephemeral port.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/download/", x -> {
			String path = x.getRequestURI().getPath();
			// Routes by path: .xml gets the descriptor, a path containing "bad" gets the corrupted
			// bytes, anything else the good package. The descriptor is read on each request, so
			// later edits take effect.
			byte[] body = path.endsWith(".xml") ? descriptor.getBytes() : path.contains("bad") ? bad : pkg;
			x.sendResponseHeaders(200, body.length);
			try (OutputStream os = x.getResponseBody()) {
				os.write(body);
			}
		});
		http.start();
	}

	@AfterEach
	public void stop() {
		http.stop(0);
	}

	private File appFolder(String dirName) throws Exception {
		File app = tmp.resolve(dirName).toFile();
		app.mkdirs();
		Files.writeString(new File(app, "readme.txt").toPath(), "v2.5");
		Files.writeString(new File(app, "run.sh").toPath(), "old script");
		return app;
	}

	@Test
	public void autoUpdaterFindsDownloadsChecksAndAppliesTheUpgrade() throws Exception {
		File app = appFolder("app");
		List<String> notified = new ArrayList<>();
		EmoticonIcon.getInstance().addUpdateListener(notified::add);
		String oldDir = System.getProperty("user.dir");
		System.setProperty("updateUrl", "http://127.0.0.1:" + http.getAddress().getPort() + "/download/");
		// user.dir is process-wide. It points at the app folder only during the check and is
		// restored in finally.
		System.setProperty("user.dir", app.getPath());
		try {
			AutoUpdater.checkUpdate(new String[0]);
		} finally {
			System.setProperty("user.dir", oldDir);
			System.clearProperty("updateUrl");
		}
		// The listener hears the new version exactly once.
		assertEquals("[2.6]", notified.toString());
		assertEquals("new app", Files.readString(new File(app, "lib/app.jar").toPath()));
		assertEquals("v2.6", Files.readString(new File(app, "readme.txt").toPath()));
		assertEquals("old script", Files.readString(new File(app, "run.sh").toPath())); // skipped by FileFilters
		// settings.properties from the package is not written into the folder.
		assertFalse(new File(app, "settings.properties").exists());
	}

	@Test
	public void refusesACorruptedPackage() throws Exception {
		File app = appFolder("app2");
		// Points the 2.6 step's URL at a name containing "bad", so the corrupted bytes are served
		// under the good checksum.
		descriptor = descriptor.replace("url=\"pkg", "url=\"badpkg");
		URL url = new URL("http://127.0.0.1:" + http.getAddress().getPort() + "/download/vpn-x_update.xml");
		assertThrows(FileException.class, () -> UpdateManager.getInstance().update(new URL[] { url }, app));
		// After the refusal the folder is unchanged: no file replaced, no lib directory created.
		assertEquals("v2.5", Files.readString(new File(app, "readme.txt").toPath()));
		assertFalse(new File(app, "lib").exists());
	}
}
