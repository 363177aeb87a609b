/*
 * Wraps pcap4j's ByteArrays for reads, writes, slicing and hex conversion, and adds its own
 * concatenation and comparison helpers. Every building helper returns a new array and only reads
 * its inputs. All the concat, append, prepend and insert forms funnel into the six-argument
 * concat. Bounds checks on reads and slices are left to ByteArrays, while regionMatches does its
 * own checks and answers false instead of failing.
 */
package com.elviro.common;

import java.util.Arrays;

import org.pcap4j.util.ByteArrays;

/**
 * Static byte array helpers; all multi-byte values are big-endian (network order).
 */
public final class ByteUtil {

	/**
	 * Stands in for a null argument in concat; it is only ever read, so sharing one instance is
	 * enough.
	 */
	private static final byte[] EMPTY = new byte[0];

	private ByteUtil() {
	}

	public static byte[] subBytes(byte[] b, int off, int len) {
		return ByteArrays.getSubArray(b, off, len);
	}

	public static byte[] subBytesFrom(byte[] b, int off) {
		return ByteArrays.getSubArray(b, off);
	}

	/**
	 * Cloning a byte array gives an independent copy of every byte; null passes through as null.
	 */
	public static byte[] copyBytes(byte[] b) {
		return b == null ? null : b.clone();
	}

	public static void checkRange(byte[] b, int off, int len) {
		ByteArrays.validateBounds(b, off, len);
	}

	public static byte readByte(byte[] b, int off) {
		return ByteArrays.getByte(b, off);
	}

	public static short readShort(byte[] b, int off) {
		return ByteArrays.getShort(b, off);
	}

	public static int readInt(byte[] b, int off) {
		return ByteArrays.getInt(b, off);
	}

	/**
	 * Reads only the first four bytes, so {0,0,1,0} gives 256.
	 */
	public static int toInt(byte[] b) {
		return ByteArrays.getInt(b, 0);
	}

	public static long readLong(byte[] b, int off) {
		return ByteArrays.getLong(b, off);
	}

	public static byte[] toBytes(byte value) {
		return ByteArrays.toByteArray(value);
	}

	public static byte[] toBytes(short value) {
		return ByteArrays.toByteArray(value);
	}

	public static byte[] toBytes(int value) {
		return ByteArrays.toByteArray(value);
	}

	/** a followed by b; a null array counts as empty */
	public static byte[] concat(byte[] a, byte[] b) {
		if (a == null)
			a = EMPTY;
		if (b == null)
			b = EMPTY;
		// Example: concat({1}, null) gives {1}, and concat(null, null) gives an empty array.
		return concat(a, 0, a.length, b, 0, b.length);
	}

	public static byte[] concat(byte[] a, byte b) {
		return concat(a, toBytes(b));
	}

	public static byte[] concat(byte[] a, short b) {
		return concat(a, toBytes(b));
	}

	/**
	 * No null handling here; aLen and bLen decide how much is copied, so they must fit inside a
	 * and b.
	 */
	public static byte[] concat(byte[] a, int aOff, int aLen, byte[] b, int bOff, int bLen) {
		byte[] r = new byte[aLen + bLen];
		System.arraycopy(a, aOff, r, 0, aLen);
		System.arraycopy(b, bOff, r, aLen, bLen);
		return r;
	}

	public static byte[] concatAll(byte[][] arrays) {
		// Starting from EMPTY makes an empty list give an empty array, and a null entry adds
		// nothing: {{1},null,{2}} gives {1,2}.
		byte[] r = EMPTY;
		for (byte[] a : arrays) {
			r = concat(r, a);
		}
		return r;
	}

	public static byte[] appendByte(byte[] b, byte value) {
		return concat(b, toBytes(value));
	}

	public static byte[] appendShort(byte[] b, short value) {
		return concat(b, toBytes(value));
	}

	public static byte[] appendInt(byte[] b, int value) {
		return concat(b, toBytes(value));
	}

	public static byte[] prepend(byte value, byte[] b) {
		return concat(toBytes(value), b);
	}

	/** off zero bytes, then data, then extra (the caller sends from off) */
	public static byte[] insertAt(byte[] data, byte[] extra, int off) {
		// Example: insertAt({7}, {8}, 2) gives {0,0,7,8}; the leading zeros reserve room ahead of
		// the data.
		return concat(new byte[off], concat(data, extra));
	}

	public static boolean isEqual(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}

	/** true if the first n bytes of a and b are equal */
	public static boolean matches(byte[] a, byte[] b, int n) {
		return regionMatches(a, 0, b, 0, n);
	}

	public static boolean regionMatches(byte[] a, int aOff, byte[] b, int bOff, int n) {
		// Any null array, negative value or n past the end of either array gives false, and n of 0
		// with two arrays gives true.
		if (a == null || b == null || n < 0 || aOff < 0 || bOff < 0
				|| a.length - aOff < n || b.length - bOff < n)
			return false;
		for (int i = 0; i < n; i++) {
			if (a[aOff + i] != b[bOff + i])
				return false;
		}
		return true;
	}

	/** lower-case hex digits without separator */
	public static String toHex(byte[] b) {
		return toHex(b, "");
	}

	public static String toHex(byte[] b, String sep) {
		// A null array is shown as the text "null".
		if (b == null)
			return "null";
		return ByteArrays.toHexString(b, sep);
	}

	public static String intToHex(int value) {
		return Integer.toHexString(value);
	}

	/** accepts "aa:bb", "aa bb" or "aabb" (any non-hex character separates) */
	public static byte[] hexToBytes(String hex) {
		// Example: "0x0A:ff" loses its prefix, then its colon, leaving "0Aff", which parses to
		// {0x0A, 0xFF}.
		if (hex.startsWith("0x") || hex.startsWith("0X"))
			hex = hex.substring(2);
		return ByteArrays.parseByteArray(hex.replaceAll("[^0-9a-fA-F]", ""), "");
	}

	public static byte[] hexToBytes(String hex, String sep) {
		// Unlike the one-argument form, this strips no prefix and drops no characters, so the text
		// must use sep exactly.
		return ByteArrays.parseByteArray(hex, sep);
	}
}
