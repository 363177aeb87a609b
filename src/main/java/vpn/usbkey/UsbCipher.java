package vpn.usbkey;

import com.elviro.common.ByteUtil;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The HMAC-MD5 that the dongle's md5_hmac program computes, done in software:
 * the digest of the data under the key, and its hex text as the 32-byte identity code.
 */
public class UsbCipher {
	private static UsbCipher INSTANCE = new UsbCipher();

	public static UsbCipher instance() {
		return INSTANCE;
	}

	/** digest (16 bytes) = HMAC-MD5(key, data); out (32 bytes) = the digest in hex */
	public void encrypt(byte[] data, int len, byte[] key, int keyLen,
			byte[] out, byte[] digest) {
		try {
			Mac mac = Mac.getInstance("HmacMD5");
			mac.init(new SecretKeySpec(key, 0, keyLen, "HmacMD5"));
			mac.update(data, 0, len);
			byte[] d = mac.doFinal();
			System.arraycopy(d, 0, digest, 0, 16);
			byte[] hex = ByteUtil.toHex(d).getBytes();
			System.arraycopy(hex, 0, out, 0, Math.min(hex.length, out.length));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
