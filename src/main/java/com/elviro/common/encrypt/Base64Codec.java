/*
 * A stateless singleton that encodes bytes to standard Base64 and decodes Base64 text back to a
 * UTF-8 string.
 */
package com.elviro.common.encrypt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 of HTTP Basic credentials ("user:password").
 */
public final class Base64Codec {

	private static final Base64Codec instance = new Base64Codec();

	private Base64Codec() {
	}

	public static Base64Codec getInstance() {
		return instance;
	}

	public String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public String decode(String text) throws IOException {
		try {
			// The MIME decoder skips line breaks and other characters outside the alphabet; input
			// it still rejects is rethrown as an IOException.
			return new String(Base64.getMimeDecoder().decode(text.trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new IOException("Invalid Base64 text", e);
		}
	}
}
