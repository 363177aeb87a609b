// Stands in for the server's USB dongle checker (usbkey.UsbKeyChecker; hardware dongle driver, not available).
// There is no dongle on this machine: verify always fails.
package usbkey;

import app.log.LogConfig;

import org.apache.log4j.Logger;

public class UsbKeyChecker {

	private static Logger log = LogConfig.getLogger(UsbKeyChecker.class);

	private static UsbKeyChecker instance = null;

	public static synchronized UsbKeyChecker getInstance() {
		if (instance == null)
			instance = new UsbKeyChecker();
		return instance;
	}

	/** true only when the dongle with this pid opens with this user pin; no dongle is present here */
	public boolean verify(String pid, String userPin) {
		log.error("No USB dongle found (pid " + pid + ")");
		return false;
	}
}
