/*
 * Converts bytes to standard Base64 text and back through one shared instance; decoding trims the
 * text and uses the MIME decoder, which skips line breaks, and reports bad text as an IOException.
 */
package com.elviro.common.encrypt;

import java.io.IOException;
import java.util.Base64;

/**
 * Base64 text form of binary data.
 */
public final class TextCodec {

	private static final TextCodec instance = new TextCodec();

	private TextCodec() {
	}

	public static TextCodec getInstance() {
		return instance;
	}

	public String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public byte[] decode(String text) throws IOException {
		try {
			return Base64.getMimeDecoder().decode(text.trim());
		} catch (IllegalArgumentException e) {
			throw new IOException("Invalid Base64 text", e);
		}
	}
}
