package com.elviro.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

public class OsUtilsTest {

	@Test
	public void mainComparesVersionsNumerically() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			OsUtils.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("1", buf.toString().trim());
		assertEquals(-1, OsUtils.compareVersion("2.5", "2.5.1"));
		assertThrows(RuntimeException.class, () -> OsUtils.compareVersion(null, "1"));
	}
}
