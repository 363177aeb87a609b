package app.update2;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Walks two directory trees side by side and prints files that exist on only one side, files whose
 * size or bytes differ, and jar or zip entries that are missing or differ.
 */
public class DirectoryDiffer {

    public static void main(String[] args) {
        try {
            // Compares only when there are exactly two arguments and both are existing
            // directories; any other pair of paths is silently ignored.
            if (args.length == 2) {
                File oldFolder = new File(args[0]);
                File newFolder = new File(args[1]);
                if (oldFolder.exists() && newFolder.exists() && oldFolder.isDirectory() && newFolder.isDirectory()) {
                    new DirectoryDiffer(oldFolder, newFolder).compare();
                }
            } else {
                System.out.println("required parameters: old_version_folder new_version_folder output.jar");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The five-second pause runs on every path, including the usage message and after a
        // printed exception.
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
        }
    }

    final File oldDir;
    final File newDir;
    final File outputFile;
    final String oldPath;
    final String newPath;
    int messageCount = 0;
    /**
     * Shared by every archive comparison and reset before each fill, so compare is synchronized to
     * serialize its use together with messageCount.
     */
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public DirectoryDiffer(File oldFolder, File newFolder) {
        this.oldDir = oldFolder;
        this.newDir = newFolder;
        this.outputFile = null;
        this.oldPath = oldDir.getAbsolutePath();
        this.newPath = newDir.getAbsolutePath();
    }

    public synchronized boolean compare() {
        try {
            compareFolders(oldDir, newDir);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    void compareFolders(File oldFolder, File newFolder) throws Exception {
        if (!oldFolder.exists()) {
            report(oldFolder.getAbsolutePath() + " is missing.");
        }
        if (!newFolder.exists()) {
            report(oldFolder.getAbsolutePath() + " is missing.");
        }
        if (!oldFolder.exists() || !newFolder.exists()) {
            return;
        } else {
            if (!oldFolder.isDirectory() || !newFolder.isDirectory()) {
                System.err.println("The old or new directory is not realy directory, please check.");
            }
            File[] oldFiles = oldFolder.listFiles();
            File[] newFiles = newFolder.listFiles();
            for (int oldCounter = 0; oldCounter < oldFiles.length; oldCounter++) {
                boolean found = false;
                for (int newCounter = 0; newCounter < newFiles.length; newCounter++) {
                    // A match needs the same name and the same kind, so a file and a directory
                    // with one name are not compared with each other.
                    if (oldFiles[oldCounter].getName().equals(newFiles[newCounter].getName())
                            && (oldFiles[oldCounter].isDirectory() == newFiles[newCounter].isDirectory())) {
                        found = true;
                        if (!FileFilters.isSkippedFile(oldFiles[oldCounter]) && !FileFilters.isSkippedFile(newFiles[newCounter])) {
                            compareEntries(oldFiles[oldCounter], newFiles[newCounter]);
                        }
                    }
                }
                if (!found && !FileFilters.isSkippedFile(oldFiles[oldCounter])) {
                    report(oldFiles[oldCounter].getAbsolutePath() + " is not found in " + newFolder.getAbsolutePath());
                }
            }
            for (int newCounter = 0; newCounter < newFiles.length; newCounter++) {
                // This pass only looks for names absent from the old folder, so pairs already
                // compared above are not compared twice.
                if (!new File(oldFolder, newFiles[newCounter].getName()).exists() && !FileFilters.isSkippedFile(newFiles[newCounter])) {
                    report(newFiles[newCounter].getAbsolutePath() + " is not found in " + oldFolder.getAbsolutePath());
                }
            }
        }
    }

    void compareEntries(File oldEntry, File newEntry) throws Exception {
        report("comparing " + oldEntry.getAbsolutePath());
        // The reset gives each entry its own budget in report; the "comparing" line above still
        // counts toward the previous budget.
        messageCount = 0;

        if (!oldEntry.isDirectory() || !newEntry.isDirectory()) {
            System.err.println("The old or new directory is not realy directory, please check.");
        }

        if (oldEntry.isDirectory()) {
            compareFolders(oldEntry, newEntry);
        } else {
            String name = oldEntry.getName().toLowerCase();
            // The extension test ignores case, so ".JAR" and ".Zip" are also opened as archives.
            if (name.endsWith(".jar") || name.endsWith(".zip")) {
                compareArchives(oldEntry, newEntry);
            } else {
                compareFiles(oldEntry, newEntry);
            }
        }
    }

    void compareFiles(File oldFile, File newFile) throws Exception {

        if (!FileFilters.isSkippedFile(oldFile) && !FileFilters.isSkippedFile(newFile)) {
            if (!oldFile.exists()) {
                report(oldFile.getAbsolutePath() + " is missing.");
            }
            if (!newFile.exists()) {
                report(oldFile.getAbsolutePath() + " is missing.");
            }
            if (!oldFile.exists() || !newFile.exists()) {
                return;
            } else {
                try {
                    // Different lengths are reported once and the bytes are never read.
                    if (newFile.length() != oldFile.length()) {
                        report("    other size " + oldFile.getAbsolutePath());
                        return;
                    }

                    long count = newFile.length();
                    BufferedInputStream newFileReader = new BufferedInputStream(new FileInputStream(newFile));
                    BufferedInputStream oldFileReader = new BufferedInputStream(new FileInputStream(oldFile));

                    // Every differing byte triggers a report, but report stops printing after
                    // twenty messages.
                    for (long index = 0; index < count; index++) {
                        int newByte = newFileReader.read();
                        int oldByte = oldFileReader.read();
                        if (newByte != oldByte) {
                            report("    same length, but different content for " + oldFile.getAbsolutePath());
                        }
                    }
                    newFileReader.close();
                    oldFileReader.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    void compareArchives(File sourceArchive, File otherArchive) throws Exception {
        if (!FileFilters.isSkippedFile(sourceArchive) && !FileFilters.isSkippedFile(otherArchive)) {
            if (!sourceArchive.exists()) {
                report(sourceArchive.getAbsolutePath() + " is missing.");
            }
            if (!otherArchive.exists()) {
                report(sourceArchive.getAbsolutePath() + " is missing.");
            }
            if (!sourceArchive.exists() || !otherArchive.exists()) {
                return;
            } else {
                messageCount = 0;
                // Both directions are scanned, so entries present in only one archive are
                // reported; shared entries are compared twice.
                compareZipEntries(sourceArchive, otherArchive);
                compareZipEntries(otherArchive, sourceArchive);
            }
        }
    }

    void compareZipEntries(File sourceArchive, File otherArchive) throws Exception {
        if (!FileFilters.isSkippedFile(sourceArchive) && !FileFilters.isSkippedFile(otherArchive)) {
            ZipInputStream sourceZip = new ZipInputStream(new BufferedInputStream(new FileInputStream(sourceArchive)));
            ZipEntry sourceEntry;
            while ((sourceEntry = sourceZip.getNextEntry()) != null) {
                // The other archive is reopened and scanned from the start for every source entry.
                // The scan stops at the matching entry, so otherZip is left positioned at that
                // entry's data.
                ZipInputStream otherZip = new ZipInputStream(new BufferedInputStream(new FileInputStream(otherArchive)));
                ZipEntry otherEntry;
                boolean found = false;
                while ((!found) && ((otherEntry = otherZip.getNextEntry()) != null)) {
                    if (otherEntry.getName().equals(sourceEntry.getName())) {
                        found = true;
                    }
                }
                if (!found) {
                    report(sourceEntry.getName() + " is not found in " + otherArchive.getAbsolutePath());
                    otherZip.close();
                } else {

                    // raw compare
                    int newBytes = 0;

                    // load the data of the current entry into the buffer
                    buffer.reset();
                    int data;
                    // Reading from a ZipInputStream returns -1 at the end of the current entry,
                    // not the end of the file.
                    while ((data = sourceZip.read()) >= 0) {
                        buffer.write(data);
                    }
                    // Closing a ByteArrayOutputStream has no effect, so the buffer is still usable
                    // after this.
                    buffer.close();

                    byte[] sourceBytes = buffer.toByteArray();
                    buffer.reset();

                    while ((data = otherZip.read()) >= 0) {
                        buffer.write(data);
                    }
                    buffer.close();

                    if (!Arrays.equals(sourceBytes, buffer.toByteArray())) {
                        report("Unequal content");
                    } else {
                        if (newBytes != 0) {
                            report("Equal content.");
                        }
                    }
                    otherZip.close();
                }
            }
        }
    }

    /**
     * Compares only the first count bytes. Two streams that both end early read -1 on both sides
     * and count as equal. An IOException counts as no difference.
     */
    boolean streamsDiffer(InputStream stream1, InputStream stream2, long count) {
        try {
            for (long index = 0; index < count; index++) {
                int newByte = stream1.read();
                int oldByte = stream2.read();
                if (newByte != oldByte) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The first six messages print in full and messages seven to nineteen print as '+'. The
     * twentieth prints " and more" and later ones print nothing until messageCount is reset.
     */
    void report(String message) {
        messageCount++;
        if (messageCount < 7) {
            System.out.println(message);
        } else {
            if (messageCount < 20) {
                System.out.print('+');
            }
            if (messageCount == 20) {
                System.out.println(" and more ");
            }
        }
    }
}
