package app.update2;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

public class DirectoryDifferTest {

	private static void jar(Path file, String content) throws Exception {
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(file.toFile()))) {
			z.putNextEntry(new ZipEntry("x/A.class"));
			z.write(content.getBytes());
		}
	}

	@Test
	public void mainReportsTheFilesThatDiffer() throws Exception {
		Path tmp = Files.createTempDirectory("diff");
		for (String v : new String[] { "old", "new" }) {
			Files.createDirectories(tmp.resolve(v + "/lib"));
			Files.writeString(tmp.resolve(v + "/same.txt"), "same");
			Files.writeString(tmp.resolve(v + "/skip.bak"), v);
			Files.writeString(tmp.resolve(v + "/size.txt"), v.equals("old") ? "1" : "22");
			Files.writeString(tmp.resolve(v + "/byte.txt"), v.equals("old") ? "abc" : "abd");
			jar(tmp.resolve(v + "/lib/app.jar"), v);
		}
		Files.writeString(tmp.resolve("old/gone.txt"), "x");
		Files.writeString(tmp.resolve("new/added.txt"), "y");
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		Thread.currentThread().interrupt(); // ends main's closing 5-second pause at once
		try {
			DirectoryDiffer.main(new String[] { tmp.resolve("old").toString(), tmp.resolve("new").toString() });
		} finally {
			Thread.interrupted();
			System.setOut(out);
		}
		String report = buf.toString();
		assertTrue(report.contains("    other size " + tmp.resolve("old/size.txt")), report);
		assertTrue(report.contains("    same length, but different content for " + tmp.resolve("old/byte.txt")), report);
		assertTrue(report.contains("Unequal content"), report);
		assertFalse(report.contains("skip.bak"), report);
		assertTrue(report.contains(tmp.resolve("old/gone.txt") + " is not found in "), report);
		assertTrue(report.contains(tmp.resolve("new/added.txt") + " is not found in "), report);
	}
}
