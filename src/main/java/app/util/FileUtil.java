package app.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import app.log.LogConfig;

import org.apache.log4j.Logger;

/**
 * File copy and delete helpers.
 */
public final class FileUtil {

	private static Logger log = LogConfig.getLogger(FileUtil.class);

	private FileUtil() {
	}

	/**
	 * Copies a file, replacing the target.
	 */
	public static void copyFile(String from, String to) throws IOException {
		File target = new File(to);
		if (target.getAbsoluteFile().getParentFile() != null) {
			target.getAbsoluteFile().getParentFile().mkdirs();
		}
		Files.copy(new File(from).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Deletes a file or a folder with all its content.
	 * 
	 * @param keepRoot
	 *            true deletes only the content of the folder
	 */
	public static boolean deleteFiles(String path, boolean keepRoot) {
		return delete(new File(path), keepRoot);
	}

	/**
	 * Deletes, under dir, the files or folders named prefix + each line of listFile (the list names
	 * what an update unpacked there).
	 */
	public static boolean deleteFiles(String dir, String prefix, String listFile, boolean keepRoot) throws IOException {
		File list = new File(listFile);
		if (!list.isFile()) {
			return false;
		}
		boolean ok = true;
		BufferedReader reader = new BufferedReader(new FileReader(list));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0) {
					continue;
				}
				ok &= delete(new File(dir, (prefix == null ? "" : prefix) + line), keepRoot);
			}
		} finally {
			reader.close();
		}
		return ok;
	}

	/**
	 * Deletes a folder with all its content.
	 */
	public static boolean deleteFolder(String path, boolean keepRoot) {
		return delete(new File(path), keepRoot);
	}

	private static boolean delete(File file, boolean keepRoot) {
		if (!file.exists() && !Files.isSymbolicLink(file.toPath())) {
			return true;
		}
		boolean ok = true;
		File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
		if (children != null) {
			for (File child : children) {
				ok &= delete(child, false);
			}
		}
		if (!keepRoot) {
			if (!file.delete()) {
				log.warn("Can't delete " + file.getAbsolutePath());
				ok = false;
			}
		}
		return ok;
	}
}
