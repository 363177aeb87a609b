package widgets;

import java.util.StringTokenizer;

import javax.swing.JTextField;

/**
 * Text field for a dotted IPv4 address; toString() is the typed address.
 */
public class IpAddressField extends JTextField {

	public void setAddress(String address) {
		setText(address);
	}

	public String getAddress() {
		return getText().trim();
	}

	public boolean isValidAddress() {
		String s = getAddress();
		StringTokenizer st = new StringTokenizer(s, ".");
		if (st.countTokens() != 4 || s.startsWith(".") || s.endsWith(".") || s.indexOf("..") >= 0)
			return false;
		try {
			while (st.hasMoreTokens()) {
				int n = Integer.parseInt(st.nextToken());
				if (n < 0 || n > 255)
					return false;
			}
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return getAddress();
	}

}
