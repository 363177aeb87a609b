package app.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.hibernate.HibernateHelper;
import app.i18n.ResourceManager;

import com.elviro.vpn.NetNs;
import com.elviro.vpn.common.ConfigStore;
import com.elviro.vpn.common.VpnSettings;
import com.elviro.vpn.common.type.User;
import com.elviro.vpn.gui.MainFrame;
import com.elviro.vpn.gui.ServerConfigView;

/**
 * The server window's Backup then Restore: a child JVM (the restore ends the program) backs up
 * settings and user database, changes both, restores the .bck and exits; the files hold the backup again.
 */
class BackupRestoreTest {

	/**
	 * Set before the backup and cleared after it, so finding it again in the file proves the
	 * restore.
	 */
	static final String ROUTE = "network=10.1.0.0,netmask=255.255.0.0,metric=1,";

	@Test
	void restoreBringsBackBackedUpSettingsAndUsers(@TempDir Path dir) throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		// The child runs this class's main with the temp folder as its working directory, so its
		// settings file and database are created there.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", NetNs.classPath(), BackupRestoreTest.class.getName())
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
		boolean ended = p.waitFor(90, TimeUnit.SECONDS);
		// A hung child is killed, and the assertion below then shows its output.
		if (!ended) p.destroyForcibly().waitFor();
		assertTrue(ended && p.exitValue() == 0, () -> "child: " + read(dir.resolve("out.txt")));
		Properties config = new Properties();
		config.load(Files.newInputStream(dir.resolve("config_server.properties")));
		assertEquals(ROUTE, config.getProperty("clientRoute"));
		List<String> users = new ArrayList<String>();
		Properties sa = new Properties();
		sa.setProperty("user", "sa");
		// ifexists=true makes a missing database fail the connect instead of creating an empty
		// one.
		try (Connection c = new org.hsqldb.jdbcDriver().connect("jdbc:hsqldb:file:" + dir + "/db/vpndb;ifexists=true", sa)) {
			for (ResultSet r = c.createStatement().executeQuery("select username from user order by id"); r.next();) users.add(r.getString(1));
			// Closes the database so its files are released before the temp folder is removed.
			c.createStatement().execute("SHUTDOWN");
		}
		// bob was saved after the backup, so the restored database holds only alice.
		assertEquals(List.of("alice"), users);
		assertEquals("kept", read(dir.resolve("proxy.properties"))); // absent at backup: no entry, so the restore leaves it
	}

	static String read(Path f) {
		try { return new String(Files.readAllBytes(f)); } catch (Exception e) { return e.toString(); }
	}

	/** the child: server window in the working directory; file choosers get saved.bck, message boxes OK */
	public static void main(String[] args) throws Exception {
		VpnSettings.getInstance().setRole(0);
		// The absolute path in the working directory is given to both the save and the open
		// chooser.
		File bck = new File("saved.bck").getAbsoluteFile();
		ConfigStore.setString("clientRoute", ROUTE);
		HibernateHelper.save(user(1, "alice"));
		HibernateHelper.executeSql("CHECKPOINT"); // a settled database (the backup copies its files as they are)
		MainFrame frame = new MainFrame();
		SwingUtilities.invokeAndWait(() -> { ServerConfigView.getInstance().initData(); frame.setVisible(true); });
		// Polls every 200 ms and answers every showing window. The chooser gets saved.bck and is
		// approved, and a message box gets OK, so neither the backup nor the restore waits for a
		// person. The changes run on the event thread through invokeLater.
		Thread answer = new Thread(() -> {
			while (true) {
				for (Window w : Window.getWindows()) {
					JFileChooser fc = w.isShowing() ? find(w, JFileChooser.class, x -> true) : null;
					JOptionPane op = w.isShowing() ? find(w, JOptionPane.class, x -> true) : null;
					if (fc != null) SwingUtilities.invokeLater(() -> { fc.setSelectedFile(bck); fc.approveSelection(); });
					if (op != null) SwingUtilities.invokeLater(() -> op.setValue(JOptionPane.OK_OPTION));
				}
				try { Thread.sleep(200); } catch (InterruptedException e) { return; }
			}
		});
		// A daemon thread, so this endless loop never keeps the child JVM alive.
		answer.setDaemon(true);
		answer.start();
		SwingUtilities.invokeAndWait(button(ResourceManager.getDefaultString("backup"))::doClick);
		ConfigStore.setString("clientRoute", "");
		Files.writeString(Path.of("proxy.properties"), "kept");
		HibernateHelper.save(user(2, "bob"));
		SwingUtilities.invokeAndWait(button(ResourceManager.getDefaultString("restore"))::doClick);
		// The restore is expected to end the JVM. If it is still running after 60 s, exit code 3
		// fails the parent's check, which waits 90 s.
		Thread.sleep(60000);
		System.exit(3);
	}

	static User user(int uid, String name) {
		User u = new User();
		u.setUid(uid);
		u.setUsername(name);
		u.setPassword("pw");
		return u;
	}

	static AbstractButton button(String text) {
		return find(BackupRestorePanel.getInstance(), AbstractButton.class, b -> text.equals(b.getText()));
	}

	/**
	 * Depth-first search that returns the first match, or null when there is none.
	 */
	static <T> T find(Container c, Class<T> cls, Predicate<T> p) {
		for (Component child : c.getComponents()) {
			if (cls.isInstance(child) && p.test(cls.cast(child))) return cls.cast(child);
			T t = child instanceof Container ? find((Container) child, cls, p) : null;
			if (t != null) return t;
		}
		return null;
	}
}
