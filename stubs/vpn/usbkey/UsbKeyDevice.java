// Stands in for the driver of the USB key that the key settings and the key init tool talk to
// (vpn.usbkey.UsbKeyDevice: the vendor's key library and the keys cannot be had). No key is present, as on a
// machine without one: configure/verify report "not found" as a USB event (type 2, code 1, status -1), configure
// then throws, and the key cannot be written. simulateKey(true) puts a blank simulated key in (tests): PID
// ffffffff, user and SO PIN ffffffffffffffff. A key is found by its PID and opened with its PINs; a wrong user PIN
// is reported as code 2, a wrong SO PIN as code 4.
package vpn.usbkey;

import java.security.SecureRandom;
import java.util.Properties;

import com.elviro.common.ByteUtil;
import com.elviro.common.encrypt.CryptoFactory;
import com.elviro.vpn.common.EventDispatcher;

import events.VpnEvent;

public class UsbKeyDevice {

	private static class Key {
		String pid = "ffffffff", userPin = "ffffffffffffffff", soPin = "ffffffffffffffff";
		Properties certData = new Properties();
		int[] status = new int[3];
	}

	private static final UsbKeyDevice instance = new UsbKeyDevice();

	/** the key plugged in; null: none */
	private Key key = null;

	/** the key is open (found and its PINs verified) */
	private boolean opened = false;

	private Properties certData = new Properties();

	public static UsbKeyDevice getInstance() {
		return instance;
	}

	/** puts a blank simulated key in (false takes it out) */
	public synchronized void simulateKey(boolean present) {
		key = present ? new Key() : null;
		opened = false;
	}

	/** closes the key */
	public synchronized void reset() {
		opened = false;
	}

	/** opens the key with this PID and PINs (soPin null: not checked); a malformed PID or a key that does not open throws */
	public synchronized void configure(String pid, String userPin, String soPin, boolean client, String mode,
			boolean notify) throws Exception {
		if (pid == null || !pid.matches("[0-9a-fA-F]{8}"))
			throw new IllegalArgumentException("Bad USB key PID: " + pid);
		if (!verify(pid, userPin, soPin, client))
			throw new IllegalStateException("USB key not opened");
	}

	public synchronized boolean isConfigured() {
		return opened;
	}

	/** finds the key by its PID and verifies its PINs; a failure is reported as a USB event */
	public synchronized boolean verify(String pid, String userPin, String soPin, boolean client) {
		opened = false;
		int code = 0;
		if (key == null || !key.pid.equalsIgnoreCase(pid))
			code = 1;
		else if (!key.userPin.equals(userPin))
			code = 2;
		else if (soPin != null && !key.soPin.equals(soPin))
			code = 4;
		if (code != 0) {
			EventDispatcher.getInstance().dispatch(new VpnEvent(code, -1, null, null) {{ type = 2; }});
			return false;
		}
		opened = true;
		return true;
	}

	private Key open() {
		if (!opened)
			throw new IllegalStateException("No USB key opened");
		return key;
	}

	/** seeds the key: its new PID derives from the seed */
	public synchronized byte[] readPid(String seed) {
		open().pid = ByteUtil.toHex(ByteUtil.subBytes(CryptoFactory.getInstance().digest(seed), 0, 4));
		return key.pid.getBytes();
	}

	public synchronized void setCertData(String name, String value) {
		certData.setProperty(name, value);
	}

	public synchronized void writeCertData() {
		open().certData.putAll(certData);
	}

	/** the simulated key keeps its cert data itself: there is nothing to back up */
	public synchronized void backupCert(String seed) {
		open();
	}

	public synchronized void setStatus(int a, int b, int c) {
		open().status = new int[] { a, b, c };
	}

	public synchronized String generateUserPin() {
		byte[] b = new byte[8];
		new SecureRandom().nextBytes(b);
		return ByteUtil.toHex(b);
	}

	/** sets the key's user PIN; returns the PIN now in force */
	public synchronized String changeUserPin(String seed, String newPin) {
		open().userPin = newPin;
		return newPin;
	}
}
