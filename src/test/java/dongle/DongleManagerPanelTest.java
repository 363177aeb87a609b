package dongle;

import static com.elviro.vpn.gui.usb.UsbKeyScreensTest.all;
import static com.elviro.vpn.gui.usb.UsbKeyScreensTest.answer;
import static com.elviro.vpn.gui.usb.UsbKeyScreensTest.button;
import static com.elviro.vpn.gui.usb.UsbKeyScreensTest.choose;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import vpn.usbkey.UsbKeyStore;

/**
 * The SD dongle manager driven through its buttons: Save on a machine without a dongle reports it and binds
 * nothing; import, export and delete (unbind) work on usbstore/bind.properties.
 */
class DongleManagerPanelTest {

	@Test
	void saveWithoutDongleReportsItImportExportDelete() throws Exception {
		// Drives real Swing components and dialogs, so the test is skipped when there is no
		// display.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		// Starts without a binding, so the null check after Save shows that Save bound nothing.
		UsbKeyStore.removeBinding("dguser");
		DongleManagerPanel panel = DongleManagerPanel.getInstance();
		panel.initData();
		JComboBox users = all(panel, JComboBox.class).get(0);
		// An editable combo box has its own text field as editor. Excluding fields inside a combo
		// box makes index 0 and 1 refer to the panel's own fields.
		List<JTextField> fields = all(panel, JTextField.class).stream()
				.filter(f -> SwingUtilities.getAncestorOfClass(JComboBox.class, f) == null).collect(Collectors.toList());

		SwingUtilities.invokeAndWait(() -> {
			button(panel, "Add").doClick();
			users.setSelectedItem("dguser");
			fields.get(0).setText("HW0002");
		});
		// Save raises a dialog that answer() reads from this thread. invokeAndWait would not
		// return until that dialog closed.
		SwingUtilities.invokeLater(button(panel, "Save")::doClick);
		assertEquals("sd dongle error code: 0xf0000001\nCan't find sd dongle.", answer());
		assertNull(UsbKeyStore.getKeyInfo("dguser"));

		File dir = Files.createTempDirectory("dongle").toFile();
		File in = new File(dir, "in.properties"), out = new File(dir, "out.properties");
		// In a properties file "\=" is an escaped '=', so the value keeps its inner key=value
		// pairs intact.
		Files.writeString(in.toPath(), "dguser=username\\=dguser,hardwareid\\=HW0002,userpin\\=*,encodedid\\=0011223344556677\n");
		SwingUtilities.invokeLater(button(panel, "Import")::doClick);
		choose(in);
		// The import runs on the event thread after the chooser closes, so this waits up to 5 s
		// for the binding to appear.
		for (int i = 0; i < 50 && UsbKeyStore.getKeyInfo("dguser") == null; i++) Thread.sleep(100);
		SwingUtilities.invokeAndWait(() -> users.setSelectedItem("dguser"));
		assertEquals("0011223344556677", fields.get(1).getText());

		SwingUtilities.invokeLater(button(panel, "Export")::doClick);
		choose(out);
		for (int i = 0; i < 50 && !out.exists(); i++) Thread.sleep(100);
		SwingUtilities.invokeAndWait(() -> { }); // the handler finishes its work
		assertTrue(Files.readString(out.toPath()).contains("hardwareid\\=HW0002"));

		SwingUtilities.invokeLater(button(panel, "Delete")::doClick);
		assertEquals("Do you want to unbind user: dguser ?", answer());
		for (int i = 0; i < 50 && UsbKeyStore.getKeyInfo("dguser") != null; i++) Thread.sleep(100);
		assertNull(UsbKeyStore.getKeyInfo("dguser"));
		SwingUtilities.invokeAndWait(() -> { }); // the handler finishes its work
		// An index of -1 means the unbound user was also removed from the combo model.
		assertEquals(-1, ((DefaultComboBoxModel) users.getModel()).getIndexOf("dguser"));
	}
}
