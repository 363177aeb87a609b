package app.update2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.HeadlessException;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

public class UpgradeLauncherTest {

	@Test
	public void appliesAnUpdateFileOverTheTargetFolder() throws Exception {
		Path tmp = Files.createTempDirectory("upl");
		File target = tmp.resolve("app").toFile();
		target.mkdirs();
		Files.writeString(new File(target, "a.txt").toPath(), "old");
		File jar = tmp.resolve("update.jar").toFile();
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(jar))) {
			z.putNextEntry(new ZipEntry("a.txt"));
			z.write("new".getBytes());
			z.putNextEntry(new ZipEntry("sub/b.txt"));
			z.write("b".getBytes());
			z.putNextEntry(new ZipEntry("a.txt~"));
			z.write("skipped".getBytes());
		}
		// a missing update file is refused
		UpgradeLauncher.main(new String[] { target.getPath(), tmp.resolve("none.jar").toString() });
		assertEquals("old", Files.readString(new File(target, "a.txt").toPath()));

		// the success message box is modal: close it (with a display) as a user would
		Thread closer = new Thread(() -> {
			while (true) {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && ((JDialog) w).isModal() && w.isShowing()) {
						SwingUtilities.invokeLater(w::dispose);
					}
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		closer.setDaemon(true);
		closer.start();
		try {
			UpgradeLauncher.main(new String[] { target.getPath(), jar.getPath() });
		} catch (HeadlessException e) {
			// no display: the update is applied, only the message box can't be shown
		} finally {
			closer.interrupt();
		}
		assertEquals("new", Files.readString(new File(target, "a.txt").toPath()));
		assertEquals("b", Files.readString(new File(target, "sub/b.txt").toPath()));
		assertFalse(new File(target, "a.txt~").exists());
	}
}
