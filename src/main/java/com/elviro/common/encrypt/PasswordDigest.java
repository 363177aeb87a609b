/*
 * Turns a string into the lower-case hex form of the MD5 digest of its UTF-8 bytes, always 32
 * characters, through one shared instance; null input gives null.
 */
package com.elviro.common.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One-way digest of a password as lower-case hex (MD5); client and server compute the same.
 */
public final class PasswordDigest {

	private static final PasswordDigest instance = new PasswordDigest();

	private PasswordDigest() {
	}

	public static PasswordDigest getInstance() {
		return instance;
	}

	public String digest(String text) {
		if (text == null)
			return null;
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				// Each byte gives two hex digits, high nibble first; the 0xf mask drops the sign
				// bits, so byte -1 (0xff) becomes "ff" and not a negative digit.
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
