package com.elviro.common.encrypt;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 of a text's bytes in a chosen charset (UTF-8 unless set).
 */
public class Base64Encoder {

	private Charset charset = StandardCharsets.UTF_8;

	/** the variant ("1" on MIPS, else "2.5") gives the same plain Base64 here */
	public Base64Encoder(String variant) {
	}

	public void setCharset(String charsetName) {
		this.charset = Charset.forName(charsetName);
	}

	public String encode(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(charset));
	}
}
