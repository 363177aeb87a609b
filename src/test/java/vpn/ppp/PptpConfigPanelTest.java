package vpn.ppp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;

import org.junit.jupiter.api.Test;

import widgets.IpAddressField;

class PptpConfigPanelTest {

	/**
	 * Depth-first in component order, without descending into matches. The tests rely on this
	 * order for their indexes.
	 */
	private static <T> List<T> find(Container c, Class<T> type, List<T> found) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			else if (child instanceof Container)
				find((Container) child, type, found);
		}
		return found;
	}

	@Test
	void applySavesSettingsToVpndFile() throws Exception {
		// The file is in the working directory. It is deleted before the test so the panel shows
		// its defaults, and again at the end.
		File plist = new File("com.apple.RemoteAccessServers.properties");
		plist.delete();
		PptpConfigPanel panel = new PptpConfigPanel();
		List<IpAddressField> f = find(panel, IpAddressField.class, new ArrayList<>()); // start, end, dns1, dns2
		List<JCheckBox> boxes = find(panel, JCheckBox.class, new ArrayList<>()); // 40-bit, 128-bit
		// The default start address, shown when the file holds no range.
		assertEquals("192.168.240.200", f.get(0).getAddress()); // defaults when vpnd has no range
		f.get(1).setAddress("192.168.240.220");
		f.get(2).setAddress("10.0.0.1");
		f.get(3).setAddress("10.0.0.2");
		// Index 1 is the 128-bit box; the 40-bit box stays cleared, so it is saved as "0".
		boxes.get(1).setSelected(true);
		// The first button found is the one that applies the settings.
		find(panel, JButton.class, new ArrayList<>()).get(0).doClick();

		Properties p = new Properties();
		try (InputStream in = new FileInputStream(plist)) {
			p.load(in);
		}
		// The range is saved as start,end.
		assertEquals("192.168.240.200,192.168.240.220", p.getProperty("IPv4.DestAddressRanges"));
		assertEquals("1", p.getProperty("PPP.MPPEKeySize128"));
		assertEquals("0", p.getProperty("PPP.MPPEKeySize40"));
		assertEquals("10.0.0.1,10.0.0.2", p.getProperty("DNS.OfferedServerAddresses"));
		// the panel reloads what vpnd now holds
		assertEquals("192.168.240.220", f.get(1).getAddress());
		plist.delete();
	}
}
