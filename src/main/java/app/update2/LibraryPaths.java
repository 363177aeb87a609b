/*
 * Resolves library locations on disk. One path is built from the working directory; the other is
 * derived from a resource URL, either as the jar that contains the resource or as the folder three
 * levels above a plain file.
 */
package app.update2;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

public class LibraryPaths {
    /**
     * Builds user.dir/lib/autoupdate.jar without checking that the file exists.
     */
    public static String autoUpdateJarPath() {
        String currentDir = System.getProperty("user.dir");
        File libDir = new File(currentDir + File.separator + "lib");
        return libDir.getAbsolutePath() + File.separator + "autoupdate.jar";
    }

    public static String libraryPathFromUrl(URL url) {
        boolean isJar = url.toExternalForm().indexOf(".jar!") > 0 || url.toExternalForm().startsWith("jar:");
        String lib = null;
        if (isJar) {
            try {
                // Resolving "/" against a jar URL gives the jar root:
                // "jar:file:/C:/x/a.jar!/p/B.class" gives a file part of "file:/C:/x/a.jar!/", and
                // the trailing "!/" is then trimmed.
                URL parentPath = new URL(url, "/");
                lib = parentPath.getFile();
                if (lib.endsWith("!/")) {
                    lib = lib.substring(0, lib.length() - 2);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            lib = url.toExternalForm();
        }
        if (lib.startsWith("file:")) {
            // Drops "file:" plus one more character, so "file:/C:/x/a.jar" becomes "C:/x/a.jar",
            // while "file:/opt/a.jar" becomes the relative "opt/a.jar".
            lib = lib.substring("file:".length() + 1);
        }
        File f = new File(lib);
        // If that path does not exist, it is URL-decoded as UTF-8 and retried with a leading
        // slash, so "opt/my%20app/a.jar" becomes "/opt/my app/a.jar".
        if (!f.exists()) {
            try {
                f = new File("/" + URLDecoder.decode(lib, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                f = new File("/" + lib, "UTF-8");
            }
        }
        // A plain file URL is climbed three levels: "/app/classes/p/q/C.class" resolves to
        // "/app/classes".
        if (!isJar) {
            f = f.getParentFile().getParentFile().getParentFile();
        }
        // A missing result is only reported on standard output, and the path is returned anyway.
        if (!f.exists()) {
            System.out.println("PANIC: no library " + f.getAbsolutePath() + " as from " + url.toExternalForm());
        }
        return f.getAbsolutePath();
    }
}
