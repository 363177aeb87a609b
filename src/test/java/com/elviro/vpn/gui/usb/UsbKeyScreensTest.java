package com.elviro.vpn.gui.usb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.elviro.vpn.common.ConfigStore;
import com.elviro.vpn.common.VpnSettings;
import com.elviro.vpn.common.type.User;

import app.hibernate.HibernateHelper;
import vpn.usbkey.UsbBinding;
import vpn.usbkey.UsbKeyDevice;
import vpn.usbkey.UsbKeyStore;

/**
 * The USB key screens driven through their buttons (modal boxes are answered from the test thread): the client
 * key settings with a (simulated) key, and the server key tool importing a bind store, initialising a key for a
 * user (none plugged in, then a simulated one) and exporting the store.
 */
public class UsbKeyScreensTest {

	/**
	 * Holds the values of the three config keys these tests overwrite, so they can be put back
	 * after the class.
	 */
	static String[] saved = new String[3];
	static final String[] KEYS = { "usbKey", "usbPid", "usbUserPin" };

	@BeforeAll
	static void display() {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		for (int i = 0; i < 3; i++)
			saved[i] = ConfigStore.getString(KEYS[i]);
	}

	@AfterAll
	static void restore() {
		for (int i = 0; i < 3; i++)
			ConfigStore.setString(KEYS[i], saved[i] == null ? "" : saved[i]);
		// The simulated key is shared device state. It is switched off so later code sees no key.
		UsbKeyDevice.getInstance().simulateKey(false);
	}

	/**
	 * Depth-first collection in component order. Index lookups like get(0) and get(1) depend on
	 * this order.
	 */
	public static <T> List<T> all(Container c, Class<T> cls) {
		List<T> out = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (cls.isInstance(child)) out.add(cls.cast(child));
			if (child instanceof Container) out.addAll(all((Container) child, cls));
		}
		return out;
	}

	public static AbstractButton button(Container c, String text) {
		for (AbstractButton b : all(c, AbstractButton.class))
			if (text.equals(b.getText())) return b;
		throw new AssertionError("no button " + text);
	}

	/**
	 * Returns the first match in the first showing window. It polls for about 10 seconds, sleeping
	 * after each sweep.
	 */
	public static <T> T await(Class<T> cls) throws Exception {
		for (int i = 0; i < 100; i++, Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (w.isShowing() && !all(w, cls).isEmpty()) return all(w, cls).get(0);
		throw new AssertionError("no window with " + cls.getSimpleName());
	}

	/** answers the next message or confirm box with OK and returns its text */
	public static String answer() throws Exception {
		JOptionPane pane = await(JOptionPane.class);
		SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
		return String.valueOf(pane.getMessage());
	}

	/** picks the file in the next file chooser */
	public static void choose(File f) throws Exception {
		JFileChooser chooser = await(JFileChooser.class);
		SwingUtilities.invokeAndWait(() -> { chooser.setSelectedFile(f); chooser.approveSelection(); });
	}

	@Test
	void clientKeySettingsCheckLengthsAndSaveEncryptedPin() throws Exception {
		VpnSettings.getInstance().setRole(1);
		ClientUsbKeyPanel panel = ClientUsbKeyPanel.getInstance();
		// In tree order, the first text field is the PID and the second is the user PIN.
		JTextField pid = all(panel, JTextField.class).get(0), pin = all(panel, JTextField.class).get(1);
		pid.setText("12ab");
		// Uses invokeLater because validateInputs opens a modal box, which answer() closes from
		// this thread.
		SwingUtilities.invokeLater(panel::validateInputs);
		// A four-character PID fails the length check.
		assertEquals("Please input correct PID and User PIN", answer());
		// The panel's window is disposed, so it is not showing while the rest of the test runs.
		Window dialog = SwingUtilities.getWindowAncestor(await(ClientUsbKeyPanel.class));
		SwingUtilities.invokeAndWait(dialog::dispose);

		// (a key that does not open makes the client warn and exit: MainFrame.exit)
		UsbKeyDevice.getInstance().simulateKey(true); // blank key: PID ffffffff, PINs ffffffffffffffff
		// These values match the blank simulated key, so the key opens with them.
		pid.setText("ffffffff");
		pin.setText("ffffffffffffffff");
		all(panel, JCheckBox.class).get(0).setSelected(true);
		SwingUtilities.invokeLater(button(panel, "Apply")::doClick);
		assertEquals("The USB key is configured.", answer());
		assertTrue(UsbKeyDevice.getInstance().isConfigured());
		// The PIN is stored with an ENC: prefix and decrypts back to the value typed in.
		assertTrue(ConfigStore.getString("usbUserPin").startsWith("ENC:"));
		assertEquals("ffffffffffffffff", ConfigStore.getDecryptedString("usbUserPin", ""));
		assertTrue(ConfigStore.getBoolean("usbKey", false));
	}

	@Test
	void serverKeyToolImportsInitialisesAKeyForAUserAndExports() throws Exception {
		// Removes any leftover user from an earlier run before saving uid 915 again.
		HibernateHelper.executeWithParams(null, "delete", "delete from User where username='keyuser'", null);
		User u = new User();
		u.setUid(915);
		u.setUsername("keyuser");
		u.setPassword("x");
		u.setIp("10.0.0.115");
		HibernateHelper.save(u);
		// The binding is cleared so that the one checked below can only come from the import.
		UsbKeyStore.removeBinding("keyuser");
		File dir = Files.createTempDirectory("usbkey").toFile();
		File in = new File(dir, "in.properties"), out = new File(dir, "out.properties");
		// Properties escaping: in the file the value reads username\=keyuser,hardwareid\=HW0001,
		// and loading turns \= back into =.
		Files.writeString(in.toPath(), "keyuser=username\\=keyuser,hardwareid\\=HW0001\n");
		UsbKeySettingDialog tool = UsbKeySettingDialog.getInstance();
		tool.initData();

		SwingUtilities.invokeLater(button(tool, "Import")::doClick);
		choose(in);
		for (int i = 0; i < 50 && UsbKeyStore.getKeyInfo("keyuser") == null; i++) Thread.sleep(100);
		assertEquals("HW0001", UsbKeyStore.getKeyInfo("keyuser").getHardwareId());
		JComboBox users = all(tool, JComboBox.class).get(0);
		SwingUtilities.invokeAndWait(() -> users.setSelectedItem("keyuser"));
		assertTrue(button(tool, "Modify").isSelected()); // a bound user offers Modify; Init binds a new key

		SwingUtilities.invokeAndWait(button(tool, "Init")::doClick);
		UsbKeyDevice.getInstance().simulateKey(false); // no key: configure fails, the tool logs it and returns
		// A missing key opens no box, so invokeAndWait cannot block here.
		SwingUtilities.invokeAndWait(tool::saveSetting);
		UsbKeyDevice.getInstance().simulateKey(true);
		// Success opens a message box, so this call must not block the test thread.
		SwingUtilities.invokeLater(tool::saveSetting);
		assertEquals("Initialize USB key ok!", answer());
		UsbBinding b = UsbKeyStore.getKeyInfo("keyuser");
		assertEquals("HW0001", b.getHardwareId());
		// The PID is 8 lowercase hex digits and the user PIN is 16.
		assertTrue(b.getPid().matches("[0-9a-f]{8}") && b.getUserPin().matches("[0-9a-f]{16}"), b.toString());
		// The device is reset so that verify opens it afresh with the new credentials.
		UsbKeyDevice.getInstance().reset();
		assertTrue(UsbKeyDevice.getInstance().verify(b.getPid(), b.getUserPin(), null, true)); // the key now opens so

		SwingUtilities.invokeLater(button(tool, "Export")::doClick);
		choose(out);
		for (int i = 0; i < 50 && !out.exists(); i++) Thread.sleep(100);
		SwingUtilities.invokeAndWait(() -> { }); // the handler finishes its work
		// The export escapes = as \=, as the import file does.
		assertTrue(Files.readString(out.toPath()).contains("pid\\=" + b.getPid()));
	}
}
