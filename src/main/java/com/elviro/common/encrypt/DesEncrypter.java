package com.elviro.common.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

import app.log.LogConfig;

/**
 * The one reversible, deterministic string cipher of the project (stored "ENC:" secrets,
 * route lists, jalrero passwords, config secrets).
 * AES-128/CBC/PKCS5Padding with a synthetic IV (the first 16 bytes of HMAC-SHA256 of the
 * text), so equal texts give equal output; output is Base64(iv + ciphertext).
 * {@link #decrypt(String)} returns null for text it did not produce.
 */
public final class DesEncrypter {

	private static Logger log = LogConfig.getLogger(DesEncrypter.class);

	/** the project key; both working keys are derived from it */
	private static final String PROJECT_KEY = "VPN-X/elviro.common.encrypt/2024/k7Qe93vLzR1pWm";

	private static final DesEncrypter instance = new DesEncrypter();

	private final SecretKeySpec aesKey;
	private final SecretKeySpec macKey;

	private DesEncrypter() {
		aesKey = new SecretKeySpec(Arrays.copyOf(derive("enc"), 16), "AES");
		macKey = new SecretKeySpec(derive("mac"), "HmacSHA256");
	}

	public static DesEncrypter getInstance() {
		return instance;
	}

	private static byte[] derive(String label) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(label.getBytes(StandardCharsets.UTF_8));
			return md.digest(PROJECT_KEY.getBytes(StandardCharsets.UTF_8));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private byte[] syntheticIv(byte[] plain) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(macKey);
		return Arrays.copyOf(mac.doFinal(plain), 16);
	}

	public String encrypt(String text) {
		if (text == null)
			return null;
		try {
			byte[] plain = text.getBytes(StandardCharsets.UTF_8);
			byte[] iv = syntheticIv(plain);
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));
			byte[] enc = c.doFinal(plain);
			byte[] out = new byte[iv.length + enc.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(enc, 0, out, iv.length, enc.length);
			return Base64.getEncoder().encodeToString(out);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** the text, or null if the input was not made by {@link #encrypt(String)} */
	public String decrypt(String text) {
		if (text == null)
			return null;
		try {
			byte[] in = Base64.getDecoder().decode(text.trim());
			if (in.length < 32 || in.length % 16 != 0)
				return null;
			byte[] iv = Arrays.copyOf(in, 16);
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(iv));
			byte[] plain = c.doFinal(in, 16, in.length - 16);
			if (!MessageDigest.isEqual(iv, syntheticIv(plain)))
				return null;
			return new String(plain, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException | GeneralSecurityException e) {
			if (log.isDebugEnabled())
				log.debug("Can't decrypt the text: " + e);
			return null;
		}
	}
}
