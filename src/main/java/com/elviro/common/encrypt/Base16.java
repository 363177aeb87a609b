/*
 * A singleton that turns hex text into bytes through ByteUtil.hexToBytes, so an optional 0x prefix
 * and any separators are accepted.
 */
package com.elviro.common.encrypt;

import com.elviro.common.ByteUtil;

/**
 * Hex text to bytes.
 */
public final class Base16 {

	private static final Base16 instance = new Base16();

	private Base16() {
	}

	public static Base16 getInstance() {
		return instance;
	}

	public byte[] decode(String hex) {
		return ByteUtil.hexToBytes(hex);
	}
}
