/*
 * Two predicates decide which entries are skipped: one tests a path string, the other a File. Both
 * look at name suffixes and at the character with code 126, and the File form also looks at exact
 * names and at the parent directory's name.
 */
package app.update2;

import java.io.File;

public class FileFilters {
    /**
     * The match is case-sensitive on the raw string, so "RUN.BAT" is kept. A CVS folder is only
     * found when forward slashes surround it, as in "src/CVS/Entries".
     */
    public static boolean isSkippedPath(String path) {
        if (path.endsWith(".bat") || path.endsWith(".sh") || path.endsWith(".properties")) {
            return true;
        }
        if (path.indexOf(126) >= 0) {
            return true;
        }
        if (path.endsWith(".bak")) {
            return true;
        }
        if (path.endsWith(".jbx")) {
            return true;
        }
        return path.indexOf("/CVS/") >= 0;
    }

    /**
     * Only the file name is lower-cased before the suffix and name tests, while parent names are
     * compared exactly. Unlike the string form, this one keeps .properties files but skips two
     * named jars and anything directly under one of five folder names.
     */
    public static boolean isSkippedFile(File file) {
        String fileName = file.getName().toLowerCase();
        if (fileName.endsWith(".bat") || fileName.endsWith(".sh")) {
            return true;
        }
        if (fileName.indexOf(126) >= 0) {
            return true;
        }
        if (fileName.endsWith(".bak")) {
            return true;
        }
        if (fileName.endsWith(".jbx")) {
            return true;
        }
        if (fileName.equals("autoupdate.jar")) {
            return true;
        }
        if (fileName.equals("autoupdatesx.jar")) {
            return true;
        }
        File parentFile = file.getParentFile();
        if (parentFile == null) {
            return false;
        }
        String parentName = parentFile.getName();
        if (parentName.equals("CVS")) {
            return true;
        }
        if (parentName.equals("Log")) {
            return true;
        }
        if (parentName.equals("Cache")) {
            return true;
        }
        if (parentName.equals("jre")) {
            return true;
        }
        return parentName.equals("autooutdate");
    }
}
