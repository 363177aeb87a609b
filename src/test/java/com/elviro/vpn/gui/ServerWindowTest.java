package com.elviro.vpn.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.SystemTray;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.zip.ZipFile;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import widgets.IpAddressField;
import app.backup.BackupRestorePanel;
import app.chat.emoticon.CaptureCallback;
import app.chat.emoticon.ColorTextPane;
import app.chat.emoticon.EmoticonPicker;
import app.i18n.ResourceManager;
import app.remote.RemoteSessionPanel;
import app.route.ui.RoutePanel;
import browser.HtmlBrowserPanel;
import tray.TrayIconFactory;

import com.elviro.vpn.common.ConfigStore;
import com.elviro.vpn.common.VpnSettings;

/** The server window of VPNGui (server mode) and the screens it reaches, driven under a display. */
class ServerWindowTest {

	/**
	 * Both runner streams are captured before any window redirects System.out/err, so the setup
	 * can wrap the real stdout and the teardown can hand both back.
	 */
	private static final java.io.PrintStream OUT = System.out, ERR = System.err;

	@BeforeAll
	static void serverMode() {
		// Without a display, every test in the class is skipped instead of failed, since each one
		// builds Swing windows.
		org.junit.jupiter.api.Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		// Role 0 selects the server mode that this class drives, for all tests in it.
		VpnSettings.getInstance().setRole(0);
		// the main window re-opens log4j's console appender to follow System.out, which closes the stream it wrote to: keep the runner's stdout open
		app.log.LogConfig.getLogger(ServerWindowTest.class); // configures log4j
		((ConsoleAppender) Logger.getRootLogger().getAppender("Console")).setWriter(new OutputStreamWriter(new FilterOutputStream(OUT) {
			// Closing the writer only flushes. When log4j closes it, the runner's System.out stays
			// open for later output.
			public void close() { OUT.flush(); } }));
	}

	/** the main window sends System.out/err to its console; give them back */
	@org.junit.jupiter.api.AfterAll
	static void restoreConsole() {
		System.setOut(OUT);
		System.setErr(ERR);
	}

	/**
	 * This is a depth-first walk in component order. A matching container is listed before the
	 * matches inside it. Index lookups such as get(0) or get(3) depend on this order.
	 */
	static <T extends Component> List<T> all(Container c, Class<T> cls) {
		List<T> out = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (cls.isInstance(child)) out.add(cls.cast(child));
			if (child instanceof Container) out.addAll(all((Container) child, cls));
		}
		return out;
	}

	/**
	 * Matches on the visible text or the component name, and the first hit in tree order wins. A
	 * missing button fails with its label instead of returning null.
	 */
	static AbstractButton button(Container c, String text) {
		for (AbstractButton b : all(c, AbstractButton.class)) {
			if (text.equals(b.getText()) || text.equals(b.getName())) return b;
		}
		throw new AssertionError("no button " + text);
	}

	/**
	 * Polls 100 times at 100 ms, about 10 seconds. Only showing windows count, so disposed dialogs
	 * still listed by getWindows are skipped.
	 */
	static Window waitWindow(Predicate<Window> p) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && p.test(w)) return w;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("window did not open");
	}

	/** closes the next message box and returns its text */
	static String closeMessage() throws Exception {
		Window w = waitWindow(x -> !all((Container) x, JOptionPane.class).isEmpty());
		JOptionPane pane = all((Container) w, JOptionPane.class).get(0);
		// Setting the value on the EDT closes the modal box and releases the code that opened it.
		// The message text is still readable afterwards.
		SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
		return String.valueOf(pane.getMessage());
	}

	static void click(AbstractButton b) throws Exception {
		// Uses invokeLater, not invokeAndWait. A click that opens a modal dialog blocks until that
		// dialog closes, so the test thread must stay free to answer it.
		SwingUtilities.invokeLater(b::doClick);
	}

	@Test
	void routeTableAddEditDeleteSavesClientRoute() throws Exception {
		// Starts from no stored routes, so one added route means exactly one table row.
		ConfigStore.setString("clientRoute", "");
		MainFrame frame = new MainFrame();
		SwingUtilities.invokeAndWait(() -> frame.setVisible(true));
		RoutePanel routes = RoutePanel.getInstance();
		assertTrue(SwingUtilities.isDescendingFrom(routes, frame));
		JTable table = all(routes, JTable.class).get(0);

		click(button(routes, "add"));
		// The main window is excluded so that only the add dialog matches.
		Window dialog = waitWindow(w -> !all((Container) w, IpAddressField.class).isEmpty() && w != frame);
		List<IpAddressField> f = all((Container) dialog, IpAddressField.class);
		SwingUtilities.invokeAndWait(() -> { f.get(0).setAddress("10.1.0.0"); f.get(1).setAddress("255.255.0.0"); });
		click(button((Container) dialog, ResourceManager.getDefaultString("ok")));
		// Waits up to 5 seconds for the added row to appear.
		for (int i = 0; i < 50 && table.getRowCount() == 0; i++) Thread.sleep(100);
		// An empty task queued with invokeAndWait runs after everything already on the EDT, so the
		// add handler has finished before the store is read.
		SwingUtilities.invokeAndWait(() -> { }); // the handler finishes its work
		assertTrue(ConfigStore.getStringOrDefault("clientRoute", "").contains("network=10.1.0.0,netmask=255.255.0.0"));
		// The dialog stays open with the same values, so a second OK runs into the duplicate
		// check.
		click(button((Container) dialog, ResourceManager.getDefaultString("ok")));
		assertEquals(ResourceManager.getBundleString("vpn", "routeAlreadyExist"), closeMessage());
		SwingUtilities.invokeAndWait(() -> f.get(0).setAddress("10.2.0.5"));
		click(button((Container) dialog, ResourceManager.getDefaultString("ok")));
		assertEquals(ResourceManager.getBundleString("vpn", "hostNetmaskWarning"), closeMessage());
		for (int i = 0; i < 50 && !"255.255.255.255".equals(f.get(1).getAddress()); i++) Thread.sleep(100);
		assertEquals("255.255.255.255", f.get(1).getAddress());
		click(button((Container) dialog, ResourceManager.getDefaultString("cancel")));
		assertEquals(1, table.getRowCount());

		SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(0, 0));
		click(button(routes, "edit"));
		Window edit = waitWindow(w -> !all((Container) w, IpAddressField.class).isEmpty() && w != frame && w != dialog);
		// The metric is the first text field that is not an IpAddressField.
		JTextField metric = all((Container) edit, JTextField.class).stream().filter(t -> !(t instanceof IpAddressField)).findFirst().get();
		SwingUtilities.invokeAndWait(() -> metric.setText("30"));
		click(button((Container) edit, ResourceManager.getDefaultString("ok")));
		for (int i = 0; i < 50 && !ConfigStore.getStringOrDefault("clientRoute", "").contains("metric=30"); i++) Thread.sleep(100);
		assertTrue(ConfigStore.getStringOrDefault("clientRoute", "").contains("metric=30"));
		click(button((Container) edit, ResourceManager.getDefaultString("cancel")));

		// Delete opens no box, so it runs inside invokeAndWait and its effects can be checked at
		// once.
		SwingUtilities.invokeAndWait(() -> { table.setRowSelectionInterval(0, 0); button(routes, "delete").doClick(); });
		assertEquals(0, table.getRowCount());
		// The default "x" tells a stored empty string apart from a missing key.
		assertEquals("", ConfigStore.getStringOrDefault("clientRoute", "x"));
	}

	@Test
	void serverSettingsChecksAndSavesAndBackupZips() throws Exception {
		// NAT starts off, so a stored true can only come from the apply below.
		ConfigStore.setBoolean("enableNAT", false);
		ServerConfigView view = ServerConfigView.getInstance();
		SwingUtilities.invokeAndWait(view::initData);
		List<IpAddressField> ips = all(view, IpAddressField.class);
		List<JCheckBox> boxes = all(view, JCheckBox.class);
		JTextField natInterface = all(view, JTextField.class).stream().filter(t -> !(t instanceof IpAddressField)).findFirst().get();
		// The message label is the one whose initial text is a single space.
		JLabel message = all(view, JLabel.class).stream().filter(l -> " ".equals(l.getText())).findFirst().get();
		AbstractButton apply = button(view, ResourceManager.getDefaultString("apply"));
		// A three-part address fails validation before anything is stored.
		SwingUtilities.invokeAndWait(() -> { ips.get(0).setText("10.9.9"); apply.doClick(); });
		assertEquals(ResourceManager.getBundleString("vpn", "invalidAddress"), message.getText());
		// The third checkbox is the one stored as enableNAT. Turning it on with an empty interface
		// must be refused.
		SwingUtilities.invokeAndWait(() -> { ips.get(0).setAddress("10.9.0.1"); boxes.get(2).setSelected(true); natInterface.setText(""); apply.doClick(); });
		assertEquals(ResourceManager.getBundleString("vpn", "setNATInterfaceFirst"), message.getText());
		assertFalse(ConfigStore.getBoolean("enableNAT", false));
		SwingUtilities.invokeAndWait(() -> { natInterface.setText("eth0"); apply.doClick(); });
		assertEquals("10.9.0.1", ConfigStore.getStringOrDefault("localVirtualAddress", ""));
		assertTrue(ConfigStore.getBoolean("enableNAT", false));
		assertEquals("eth0", ConfigStore.getStringOrDefault("natInterface", ""));

		File zip = File.createTempFile("vpnx", ".bck");
		click(button(BackupRestorePanel.getInstance(), ResourceManager.getDefaultString("backup")));
		Window w = waitWindow(x -> !all((Container) x, JFileChooser.class).isEmpty());
		JFileChooser chooser = all((Container) w, JFileChooser.class).get(0);
		SwingUtilities.invokeAndWait(() -> { chooser.setSelectedFile(zip); chooser.approveSelection(); });
		// Waits for the first bytes, then 300 ms more, because a non-empty file may still be
		// incomplete and ZipFile needs the whole archive.
		for (int i = 0; i < 50 && zip.length() == 0; i++) Thread.sleep(100);
		Thread.sleep(300);
		try (ZipFile z = new ZipFile(zip)) {
			assertNotNull(z.getEntry("config_server.properties"));
		}
	}

	@Test
	void infoConsoleAndTray() throws Exception {
		InfoPanel.getInstance().setMessage("Acme Labs info");
		JEditorPane info = all(InfoPanel.getInstance(), JEditorPane.class).get(0);
		assertTrue(info.getText().contains("Acme Labs info"));
		// The console only receives System.out once a main window exists, so one left from an
		// earlier test is reused.
		if (MainFrame.getFrame() == null) new MainFrame();
		System.out.println("console-line-123");
		JTextArea console = all(ConsoleViewer.getInstance(), JTextArea.class).get(0);
		for (int i = 0; i < 50 && !console.getText().contains("console-line-123"); i++) Thread.sleep(100);
		assertTrue(console.getText().contains("console-line-123"));
		// A tray icon exists exactly where the platform supports a system tray.
		if (SystemTray.isSupported()) assertNotNull(TrayIconFactory.getTrayIcon());
		else assertNull(TrayIconFactory.getTrayIcon());
	}

	@Test
	void remoteDesktopBrowserAndEmoticon() throws Exception {
		RemoteSessionPanel remote = RemoteSessionPanel.getInstance("10.0.0.7");
		remote.showWindow();
		SwingUtilities.invokeAndWait(() -> button(remote, "connect").doClick());
		// Connecting writes an .rdp file under rdp/ in the working directory, named after the
		// host.
		assertTrue(new String(Files.readAllBytes(new File("rdp/10.0.0.7.rdp").toPath())).contains("full address:s:10.0.0.7"));

		File page = File.createTempFile("page", ".html");
		Files.write(page.toPath(), "<html><body>local help page</body></html>".getBytes());
		HtmlBrowserPanel browser = new HtmlBrowserPanel();
		JEditorPane pane = all(browser, JEditorPane.class).get(0);
		java.util.concurrent.CountDownLatch loaded = new java.util.concurrent.CountDownLatch(1);
		pane.addPropertyChangeListener("page", e -> loaded.countDown()); // fired once the page has loaded in the background
		browser.showPage(page.toURI().toURL());
		assertTrue(loaded.await(10, java.util.concurrent.TimeUnit.SECONDS));
		assertTrue(pane.getText().contains("local help page"));

		ColorTextPane chat = new ColorTextPane();
		EmoticonPicker picker = new EmoticonPicker(new CaptureCallback() {
			public void onEmoticonSelected(int index) {
				// The "#@~index~@#" marker inside the message stands for the chosen emoticon.
				chat.appendMessage("hi #@~" + index + "~@#", "black");
			}
			public void onScreenCaptured(java.awt.image.BufferedImage image) {
			}
		});
		JLabel third = all(picker.getContentPane(), JLabel.class).get(3);
		// Sent as a single left click (click count 1, button 1) on the EDT.
		SwingUtilities.invokeAndWait(() -> third.dispatchEvent(new MouseEvent(third, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
		JTextPane text = all(chat, JTextPane.class).get(0);
		// Offset 3 is the first position after "hi ", where the marker should have become an icon.
		Element run = text.getStyledDocument().getCharacterElement(3);
		assertNotNull(StyleConstants.getIcon(run.getAttributes()));
		assertTrue(text.getText().startsWith("hi "));
	}
}
