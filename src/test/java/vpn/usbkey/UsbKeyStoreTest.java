package vpn.usbkey;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** bindings are kept in usbstore/bind.properties (user = record) and survive reload, export and import */
public class UsbKeyStoreTest {

	@Test
	void bindingRoundTripThroughBindProperties(@TempDir Path dir) throws Exception {
		UsbBinding b = new UsbBinding();
		b.setUserName("storeuser");
		b.setHardwareId("0A1B2C3D4E5F");
		b.setPid("12345678");
		b.setUserPin("abcdef0123456789");
		b.setNote("-");
		UsbKeyStore.saveBinding(b);
		Properties file = new Properties();
		try (FileInputStream in = new FileInputStream("usbstore/bind.properties")) {
			file.load(in);
		}
		// Each binding is stored under its user name as its toString() text.
		assertEquals(b.toString(), file.getProperty("storeuser"));
		assertFalse(java.util.Collections.list(UsbKeyStore.userNames()).contains("changedTime")); // the store's stamp is no user

		// Comparing after a reload shows the file alone carries the binding.
		UsbKeyStore.reload();
		assertEquals(b.toString(), UsbKeyStore.getKeyInfo("storeuser").toString());

		String exported = dir.resolve("bind.properties").toString();
		UsbKeyStore.exportBindings(exported);
		// Removing it first means the later lookup can only succeed through the import.
		UsbKeyStore.removeBinding("storeuser");
		assertNull(UsbKeyStore.getKeyInfo("storeuser"));
		UsbKeyStore.importBindings(exported, false);
		assertEquals(b.toString(), UsbKeyStore.getKeyInfo("storeuser").toString());
	}
}
