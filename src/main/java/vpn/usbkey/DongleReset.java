/*
 * Asks the user to confirm, then makes one native call on the dongle and reports the returned
 * status code in a dialog. It can also run on its own through main.
 */
package vpn.usbkey;

import app.i18n.ResourceManager;

import com.sun.jna.Native;

import javax.swing.JOptionPane;

public class DongleReset {
	/**
	 * The native library is bound once, when the class loads; if loading fails, the class cannot
	 * be initialized.
	 */
	private static InitDogLibrary nativeLib = Native
			.loadLibrary("InitDog", InitDogLibrary.class);

	public static final int TOO_MANY_DONGLES = 2;

	public static final int SUCCESS = 0;

	public static final int NOT_FOUND = 5;

	/**
	 * Returns the native call's status code unchanged. resetDongle reads 0, 2 and 5 through the
	 * constants above and shows any other value as unknown.
	 */
	public static int countDongles() {
		int result = nativeLib._00O0();
		return result;
	}

	public static void resetDongle() {
		if (JOptionPane.showConfirmDialog(null,
				"Do you want to reset the USB dongle?", ResourceManager
						.getDefaultString("confirm"),
				JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
			return;
		}

		int code = countDongles();

		if (code == TOO_MANY_DONGLES) {
			JOptionPane.showMessageDialog(null,
					"There are too many USB dongles, please just plugin one dongle.",
					ResourceManager.getDefaultString("warning"),
					JOptionPane.WARNING_MESSAGE);
		} else if (code == NOT_FOUND) {
			JOptionPane
					.showMessageDialog(null,
							"Can't find USB dongle, please plug one dongle into machine.",
							ResourceManager.getDefaultString("warning"),
							JOptionPane.WARNING_MESSAGE);
		} else if (code == SUCCESS) {
			JOptionPane.showMessageDialog(null, "Reset dongle successfully.",
					ResourceManager.getDefaultString("message"),
					JOptionPane.INFORMATION_MESSAGE);
		} else {
			JOptionPane.showMessageDialog(null, "Unknown error code:" + code,
					ResourceManager.getDefaultString("warning"),
					JOptionPane.WARNING_MESSAGE);
		}
	}

	public static void main(String[] args) {
		resetDongle();
	}
}
