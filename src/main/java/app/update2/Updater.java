/*
 * Unpacks a zip-format update package over a target folder. getInstance gives a shared updater for
 * the working directory with no package yet; updateFrom supplies the package and then calls
 * performUpdate(true). create builds an updater for an explicit folder and file. performUpdate
 * walks the entries, skips filtered paths, refuses paths that leave the target folder, creates
 * folders and writes files, and reports each file and a rough percentage to the optional listener.
 * showSuccess and showFailure pass final messages on, and close detaches the listener.
 */
package app.update2;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;

import app.log.LogConfig;
import app.ui.UpdateProgressDialog;

import org.apache.log4j.Logger;

/**
 * Applies an update package (a jar) by unpacking it over the application
 * folder; entries FileFilters skips are left out.
 */
public class Updater {
    private static Logger logger = LogConfig.getLogger(Updater.class);

    private static Updater instance = null;

    private final File targetDir;
    private File updateFile;
    private ProgressListener listener = null;

    /** The updater of the running installation (the working directory). */
    public static synchronized Updater getInstance() {
        if (instance == null) {
            // The target is the JVM's working directory, read once when the first instance is
            // created.
            instance = new Updater(new File(System.getProperty("user.dir")), null);
        }
        return instance;
    }

    public static Updater create(File targetDir, File updateFile) {
        return new Updater(targetDir, updateFile);
    }

    private Updater(File targetDir, File updateFile) {
        this.targetDir = targetDir;
        this.updateFile = updateFile;
    }

    public void setProgressListener(ProgressListener listener) {
        this.listener = listener;
    }

    /** Applies the update package src (a File or a file name). */
    public void updateFrom(Object src) throws Exception {
        // Any non-File value is converted with String.valueOf, so a null src becomes a file named
        // "null".
        this.updateFile = (src instanceof File) ? (File) src : new File(String.valueOf(src));
        performUpdate(true);
    }

    /**
     * Unpacks the update package over the target folder.
     *
     * @param overwrite
     *            replace files that exist already; otherwise only add missing ones
     */
    public void performUpdate(boolean overwrite) throws Exception {
        // With no package set, the FileException names the target folder instead.
        if (updateFile == null || !updateFile.isFile()) {
            throw new FileException("No update package", updateFile == null ? targetDir : updateFile);
        }
        // The trailing separator stops a sibling such as /app2 from passing the prefix check for
        // /app.
        String targetPath = targetDir.getCanonicalPath() + File.separator;
        long total = updateFile.length();
        FileInputStream fis = new FileInputStream(updateFile);
        TolerantZipInputStream zis = new TolerantZipInputStream(new BufferedInputStream(fis));
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Backslashes are normalized so that the filter and the path checks both see '/'
                // separators.
                String name = entry.getName().replace('\\', '/');
                File out = new File(targetDir, name);
                // The skip test runs before the containment test, so a skipped entry never throws.
                if (FileFilters.isSkippedPath(name)) {
                    logger.debug("skip " + name);
                    continue;
                }
                // Canonical paths resolve "..", so an entry such as "../x" aborts the whole
                // update; files written before it stay in place.
                if (!out.getCanonicalPath().startsWith(targetPath)) {
                    throw new FileException("Update entry outside the application folder", out);
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // When overwrite is false, existing files are kept, while directories are still
                // created.
                if (out.exists() && !overwrite) {
                    continue;
                }
                // Parent folders are created here because a package may have no separate directory
                // entries.
                out.getParentFile().mkdirs();
                OutputStream os = new FileOutputStream(out);
                try {
                    int n;
                    // read returns -1 at the end of the current entry, which ends this loop.
                    while ((n = zis.read(buffer)) > 0) {
                        os.write(buffer, 0, n);
                    }
                } finally {
                    os.close();
                }
                // getTime is -1 when the entry has no time, so only known times are applied.
                if (entry.getTime() > 0) {
                    out.setLastModified(entry.getTime());
                }
                if (listener != null) {
                    listener.onDebug("updated " + name);
                    // The percentage comes from the raw file position over the package size, which
                    // is approximate because of buffering: 3 MB read of 12 MB gives 25, and an
                    // empty package gives 100.
                    listener.onProgress(total > 0 ? (int) (fis.getChannel().position() * 100 / total) : 100, "update");
                }
            }
        } finally {
            // Closing the zip stream also closes the underlying file stream.
            zis.close();
        }
        logger.info("Applied " + updateFile.getAbsolutePath() + " to " + targetDir.getAbsolutePath());
    }

    public void showSuccess(String message) {
        logger.info(message);
        if (listener != null) {
            listener.onComplete(message);
        }
    }

    public void showFailure(String message) {
        logger.warn(message);
        if (listener != null) {
            listener.onError(message);
        }
    }

    public void close() {
        // Only a dialog listener is closed; any other listener is simply dropped.
        if (listener instanceof UpdateProgressDialog) {
            ((UpdateProgressDialog) listener).close();
        }
        listener = null;
    }
}
