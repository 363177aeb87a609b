/*
 * A stateless singleton that returns the 16-byte MD5 digest of a text's UTF-8 bytes.
 */
package com.elviro.common.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest (16 bytes) of a text.
 */
public final class CryptoFactory {

	private static final CryptoFactory instance = new CryptoFactory();

	private CryptoFactory() {
	}

	public static CryptoFactory getInstance() {
		return instance;
	}

	public byte[] digest(String text) {
		try {
			// A new MessageDigest each call means concurrent callers share no state, and fixed
			// UTF-8 makes the same text always give the same bytes.
			return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			// Java SE requires MD5 support, so this is not expected; wrapping it unchecked spares
			// callers a catch.
			throw new IllegalStateException(e);
		}
	}
}
