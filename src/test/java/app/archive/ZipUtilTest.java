package app.archive;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

public class ZipUtilTest {

	@Test
	public void zipsAFolderAndUnzipsItBackUnchanged() throws Exception {
		Path tmp = Files.createTempDirectory("zip");
		Path src = tmp.resolve("db");
		Files.createDirectories(src.resolve("sub"));
		Files.writeString(src.resolve("a.txt"), "alpha");
		// Random bytes barely compress and sit in a subfolder, so nested folders and binary
		// content are both checked.
		byte[] bin = new byte[5000];
		new java.util.Random(1).nextBytes(bin);
		Files.write(src.resolve("sub/b.bin"), bin);

		String zip = tmp.resolve("backup.zip").toString();
		// The folder itself is zipped, so entries start with "db/" and unzip into out/db.
		new ZipUtil().zipFile(zip, src.toString());
		new ZipUtil().unzipFile(zip, tmp.resolve("out").toString());

		assertEquals("alpha", Files.readString(tmp.resolve("out/db/a.txt")));
		assertArrayEquals(bin, Files.readAllBytes(tmp.resolve("out/db/sub/b.bin")));
	}

	@Test
	public void refusesAnEntryThatEscapesTheTargetFolder() throws Exception {
		Path tmp = Files.createTempDirectory("zipslip");
		File zip = tmp.resolve("evil.zip").toFile();
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
			// A "../" entry would land in tmp, beside the target folder. It must be skipped while
			// the following entry is still extracted.
			z.putNextEntry(new ZipEntry("../evil.txt"));
			z.write("x".getBytes());
			z.putNextEntry(new ZipEntry("ok.txt"));
			z.write("ok".getBytes());
		}
		new ZipUtil().unzipFile(zip.getPath(), tmp.resolve("out").toString());
		assertFalse(Files.exists(tmp.resolve("evil.txt")));
		assertEquals("ok", Files.readString(tmp.resolve("out/ok.txt")));
	}

	@Test
	public void aCutOffArchiveIsReportedToTheCaller() throws Exception {
		Path tmp = Files.createTempDirectory("zipcut");
		byte[] bin = new byte[20000];
		new java.util.Random(2).nextBytes(bin);
		Files.write(tmp.resolve("b.bin"), bin);
		String zip = tmp.resolve("cut.zip").toString();
		new ZipUtil().zipFile(zip, tmp.resolve("b.bin").toString());
		byte[] whole = Files.readAllBytes(Path.of(zip));
		// Keeping only the first half drops the end of the archive, including the central
		// directory. unzipFile must throw, not return as if it had finished.
		Files.write(Path.of(zip), java.util.Arrays.copyOf(whole, whole.length / 2));
		assertThrows(RuntimeException.class, () -> new ZipUtil().unzipFile(zip, tmp.resolve("out").toString()));
	}
}
