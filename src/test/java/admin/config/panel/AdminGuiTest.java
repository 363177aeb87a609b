package admin.config.panel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.proxy2.ProxyManager;
import browser.HtmlBrowserPanel;
import server.proxy.AdminEngineFixture;

/** The admin GUI, started by MainLauncher under Xvfb, driven through its own actions. */
public class AdminGuiTest {

	static ConfigHolder frame;
	static File adminFile;
	static File home = new File(System.getProperty("user.dir"), "home.html");

	@BeforeAll
	static void launch() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		AdminEngineFixture.start();
		Files.writeString(home.toPath(), "<html><body>A-Proxy admin home</body></html>");
		adminFile = new File(Files.createTempDirectory("admingui").toFile(), "admin.properties");
		Files.writeString(adminFile.toPath(), "proxyadmin.manangeServer=127.0.0.1\nproxyadmin.showSplash=1\n");
		MainLauncher.adminFilePath = adminFile.getPath();
		MainLauncher.main(new String[0]);
		for (Frame f : Frame.getFrames())
			if (f instanceof ConfigHolder && f.isShowing())
				frame = (ConfigHolder) f;
		assertNotNull(frame);
	}

	@AfterAll
	static void close() {
		if (frame != null)
			frame.dispose();
		home.delete();
		AdminEngineFixture.cleanUp();
	}

	static <T> T find(Container c, Class<T> type) {
		for (Component x : c.getComponents()) {
			if (type.isInstance(x))
				return type.cast(x);
			T t = x instanceof Container ? find((Container) x, type) : null;
			if (t != null)
				return t;
		}
		return null;
	}

	static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	static <T> T await(Callable<T> c) throws Exception {
		for (int i = 0; i < 100; i++, Thread.sleep(100)) {
			T t = c.call();
			if (t != null && !Boolean.FALSE.equals(t))
				return t;
		}
		throw new AssertionError("timed out");
	}

	/** the modal dialog of the given type that an action opened */
	static <T extends Window> T dialog(Class<T> type) throws Exception {
		return await(() -> {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing())
					return type.cast(w);
			return null;
		});
	}

	/** reads and closes the message box an action opened */
	static String message() throws Exception {
		JDialog d = await(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && find((JDialog) w, JOptionPane.class) != null)
					return (JDialog) w;
			return null;
		});
		String text = "" + find(d, JOptionPane.class).getMessage();
		edt(d::dispose);
		return text;
	}

	static void command(String cmd) throws Exception {
		edt(() -> frame.actionPerformed(new ActionEvent(frame, 0, cmd)));
	}

	/** right-clicks the tree row and picks the popup menu's item */
	static void popup(int row, String item) throws Exception {
		ServicesTreePanel panel = find(frame.getContentPane(), ServicesTreePanel.class);
		JTree tree = panel.tree;
		edt(() -> {
			tree.expandRow(1);
			Rectangle r = tree.getRowBounds(row);
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_RELEASED, 0, 0, r.x + 5, r.y + 5, 1, true,
					MouseEvent.BUTTON3));
		});
		JPopupMenu menu = await(() -> popupOf(panel));
		edt(() -> {
			for (Component c : menu.getComponents())
				if (c instanceof JMenuItem && ((JMenuItem) c).getActionCommand().equals(item))
					((JMenuItem) c).doClick();
			menu.setVisible(false);
		});
	}

	static JPopupMenu popupOf(ServicesTreePanel panel) throws Exception {
		java.lang.reflect.Field f = ServicesTreePanel.class.getDeclaredField("popupMenu");
		f.setAccessible(true);
		JPopupMenu m = (JPopupMenu) f.get(panel);
		return m.isVisible() ? m : null;
	}

	static int code(String key) {
		ConfigHolder.sharedStore.refreshStatus(0);
		return ((app.proxy2.status.ServiceStatus) ConfigHolder.sharedStore.instance.getStatuses().get(key)).getCode();
	}

	@Test
	void showsStatusesAndStartsAndStopsServices() throws Exception {
		popup(2, "start");
		await(() -> ProxyManager.isServiceRunning("http_proxy"));
		assertEquals(1, code("http_proxy"));
		command("stopall");
		assertFalse(ProxyManager.isServiceRunning("http_proxy"));
		assertEquals(0, code("http_proxy"));
		command("startall"); // main.autoStartServices
		await(() -> ProxyManager.isServiceRunning("http_proxy"));
		popup(2, "stop");
		assertFalse(ProxyManager.isServiceRunning("http_proxy"));
		// each added instance gets a key of its own
		popup(2, "addInstance");
		popup(2, "addInstance");
		ServicesTreePanel.ServiceNode http = (ServicesTreePanel.ServiceNode) find(frame.getContentPane(),
				ServicesTreePanel.class).tree.getPathForRow(2).getLastPathComponent();
		assertEquals("http_proxy(2)", ((ServicesTreePanel.ServiceNode) http.getLastChild()).getKey());
	}

	@Test
	void configureAppliesPortCascadeSocksChainAndAccessList() throws Exception {
		command("configproxyserver");
		ProxyServerConfigPanel config = await(() -> find(frame.getContentPane(), ProxyServerConfigPanel.class));
		HttpProxyConfigPanel http = (HttpProxyConfigPanel) config.serverPanel;
		SecurityConfigPanel security = (SecurityConfigPanel) config.securityPanel;
		int port = AdminEngineFixture.freePort();
		try (ServerSocket upstream = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress())) {
			edt(() -> {
				http.listenPortField.setText("" + port);
				http.listenAllCheckBox.setSelected(false);
				http.cascadeCheckBox.setSelected(true);
				http.cascadeIpField.setText("127.0.0.1");
				http.cascadePortField.setText("" + upstream.getLocalPort());
				SwingUtilities.invokeLater(http.advancedButton::doClick);
			});
			ConfigDialog chain = dialog(ConfigDialog.class);
			ProxySettingsPanel socks = (ProxySettingsPanel) chain.contentPanel;
			edt(() -> {
				socks.addButton.doClick();
				socks.okButton.doClick();
			});
			edt(() -> SwingUtilities.invokeLater(security.editAccessButton::doClick));
			ConfigDialog access = dialog(ConfigDialog.class);
			AccessListPanel list = (AccessListPanel) access.contentPanel;
			edt(() -> {
				list.addButton.doClick(); // adds 127.0.0.1
				list.actionPerformed(new ActionEvent(list, 0, "save"));
			});
			await(() -> !access.isShowing());
			edt(() -> security.permitRadioButton.setSelected(true));
			edt(() -> SwingUtilities.invokeLater(config.applyButton::doClick));
			assertTrue(message().startsWith("Save properties successfully"));

			Properties saved = new Properties();
			try (InputStream in = Files.newInputStream(new File(ProxyManager.propertiesFile).toPath())) {
				saved.load(in);
			}
			assertEquals("" + port, saved.getProperty("http_proxy.listenPort"));
			assertEquals("0", saved.getProperty("http_proxy.listenAddrMode")); // listen on the chosen addresses
			assertEquals("127.0.0.1(1080:4:user)", saved.getProperty("http_proxy.socksProxyChain"));
			assertEquals("127.0.0.1", saved.getProperty("http_proxy.restrictedAccess"));
			assertEquals("1", saved.getProperty("http_proxy.denyMode")); // permit only the list

			// after a restart the service listens on the new port and cascades to the upstream proxy
			Vector names = new Vector();
			names.add("http_proxy");
			assertEquals(0, ConfigHolder.sharedStore.stop(names));
			assertEquals(0, ConfigHolder.sharedStore.start(names));
			upstream.setSoTimeout(5000);
			try (Socket client = await(() -> {
				try {
					return new Socket("127.0.0.1", port);
				} catch (java.io.IOException e) {
					return null;
				}
			})) {
				client.getOutputStream().write("GET http://127.0.0.1:9/via HTTP/1.0\r\n\r\n".getBytes());
				try (Socket s = upstream.accept()) {
					byte[] b = new byte[64];
					assertTrue(new String(b, 0, s.getInputStream().read(b)).startsWith("GET http://127.0.0.1:9/via"));
				}
			}
		} finally {
			ProxyManager.stopService("http_proxy");
		}
	}

	@Test
	void preferencesAboutAndHomePage() throws Exception {
		HtmlBrowserPanel browser = find(frame.getContentPane(), HtmlBrowserPanel.class);
		await(() -> find(browser, JEditorPane.class).getText().contains("A-Proxy admin home"));

		command("preferencesconfig");
		AdminServerConfigPanel prefs = await(() -> find(frame.getContentPane(), AdminServerConfigPanel.class));
		edt(() -> {
			prefs.showSplashCheckBox.setSelected(false);
			prefs.listenAddressField.setText("127.0.0.1");
			SwingUtilities.invokeLater(prefs.saveButton::doClick);
		});
		assertTrue(message().startsWith("Save prefrence properties successfully"));
		Properties saved = new Properties();
		try (InputStream in = Files.newInputStream(adminFile.toPath())) {
			saved.load(in);
		}
		assertEquals("0", saved.getProperty("proxyadmin.showSplash"));
		assertEquals("127.0.0.1", saved.getProperty("proxyadmin.manangeServer"));

		edt(() -> SwingUtilities.invokeLater(() -> command0("about")));
		AboutDialog about = dialog(AboutDialog.class);
		assertEquals(MainLauncher.appTitle, about.nameLabel.getText());
		edt(about.okButton::doClick);
	}

	static void command0(String cmd) {
		frame.actionPerformed(new ActionEvent(frame, 0, cmd));
	}
}
