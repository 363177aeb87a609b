// Stands in for the USB key driver of the challenge-response login (vpn.usbkey.UsbDongle: the vendor's dongle
// library and the keys cannot be had). No key is present, as on a machine without one: every call fails.
// simulateKey(..) puts a simulated key in (tests); it answers with UsbCipher's HMAC in software.
package vpn.usbkey;

import java.io.IOException;
import java.security.SecureRandom;

public class UsbDongle {

	/** the login state of the client's key */
	public static class AuthState {
		private boolean authenticated = false;

		public void setAuthenticated() {
			authenticated = true;
		}
	}

	private static final UsbDongle clientDongle = new UsbDongle();

	private static final UsbDongle serverDongle = new UsbDongle();

	public final AuthState authState = new AuthState();

	/** what the init tool wrote into the simulated key; null: no key present */
	private UsbBinding key = null;

	private byte[] random = null;

	public static UsbDongle getClientDongle() {
		return clientDongle;
	}

	public static UsbDongle getServerDongle() {
		return serverDongle;
	}

	/** puts in a simulated key initialised for this binding (null takes it out) */
	public synchronized void simulateKey(UsbBinding binding) {
		key = binding;
		random = null;
	}

	private UsbBinding present() {
		if (key == null)
			throw new IllegalStateException("No USB dongle present");
		return key;
	}

	public synchronized String getUserName() {
		return present().getUserName();
	}

	/** a new challenge; the key keeps it for deriveKey */
	public synchronized byte[] generateRandom() {
		present();
		random = new byte[16];
		new SecureRandom().nextBytes(random);
		return random.clone();
	}

	/** the key's answer: HMAC of the challenge under the user key it was initialised with */
	public synchronized void encrypt(int mode, byte[] data, int len, byte[] out) throws IOException {
		if (key == null)
			throw new IOException("No USB dongle present");
		byte[] data2 = key.getHardwareId().getBytes();
		byte[] userKey = new byte[16];
		UsbCipher.instance().encrypt(data2, data2.length, key.getCipherKey(), 16, new byte[32], userKey);
		UsbCipher.instance().encrypt(data, len, userKey, 16, new byte[32], out);
	}

	/** the answer expected to the last challenge from the key whose user key derives from cipherKey and data */
	public synchronized void deriveKey(byte[] cipherKey, int keyLen, byte[] data, int dataLen, byte[] work,
			byte[] out) {
		present();
		if (random == null)
			throw new IllegalStateException("No challenge was generated");
		byte[] userKey = new byte[16];
		UsbCipher.instance().encrypt(data, dataLen, cipherKey, keyLen, work, userKey);
		UsbCipher.instance().encrypt(random, random.length, userKey, 16, work, out);
	}
}
