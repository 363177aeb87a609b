/*
 * Downloads an upgrade package on its own thread. run stores the result of downloadUpgrade, which
 * copies the request URL into the temp folder, reports progress to listeners, and keeps the file
 * only if its length and checksum match UpgradeInfo. The listener list, the idle flag and the
 * current instance are static, so every downloader shares them, and each new instance makes itself
 * current. idle is false while a download runs and is also checked inside the copy loop as a stop
 * signal.
 */
package app.update2;

import app.upgrade.UpgradeInfo;

import com.elviro.common.CommonUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import app.i18n.ResourceManager;
import app.log.LogConfig;

import org.apache.log4j.Logger;

public class UpgradeDownloader extends Thread {
    private static Logger logger = LogConfig.getLogger(UpgradeDownloader.class);

    /**
     * Target size copied from UpgradeInfo when downloadUpgrade starts, and -1 before then; the
     * copy loop stops once downloadedBytes reaches it.
     */
    long expectedSize = -1;

    long downloadedBytes = 0;

    private File downloadedFile = null;

    /**
     * True when the copy loop ended without an exception; the size and checksum test then decides
     * whether a file is returned.
     */
    public boolean succeeded = false;

    /**
     * One flag for all instances: set false when downloadUpgrade starts, set true again on failure
     * and in its finally block, and read at the top of each pass of the copy loop.
     */
    private static boolean idle = true;

    private static UpgradeDownloader current = null;
    final UpgradeInfo upgradeInfo;
    final app.upgrade.UpgradeRequest request;
    /**
     * Set only after a download passes both the size and the checksum test.
     */
    private boolean finished = false;

    /**
     * Static, so a listener added through any instance receives the events of every instance.
     */
    private static Vector listeners = new Vector();

    /**
     * Because the constructor registers the instance, getCurrent can return a downloader whose
     * thread has not started yet.
     */
    public UpgradeDownloader(app.upgrade.UpgradeRequest request) {
        this.upgradeInfo = request.upgradeInfo;
        this.request = request;
        current = this;
    }

    /**
     * Vector.contains compares with equals, so an equal listener is never added twice.
     */
    public void addListener(ProgressListener listener) {
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public void removeListener(ProgressListener listener) {
        listeners.removeElement(listener);
    }

    @Override // java.lang.Thread, java.lang.Runnable
    public void run() {
        // The stored file is null when the transfer failed or the check rejected it; read it with
        // getDownloadedFile after the thread ends.
        this.downloadedFile = downloadUpgrade(this.upgradeInfo, this.request);
    }

    public boolean isFinished() {
        return this.finished;
    }

    /**
     * Logs the text at info level and passes it to each listener's onInfo.
     */
    public void broadcastMessage(String msg) {
        logger.info(msg);
        int cnt = listeners.size();
        for (int i = 0; i < cnt; i++) {
            ((ProgressListener) listeners.get(i)).onInfo(msg);
        }
    }

    /**
     * Every progress event carries the label "download".
     */
    public void broadcastProgress(int percentage) {
        int cnt = listeners.size();
        for (int i = 0; i < cnt; i++) {
            ((ProgressListener) listeners.get(i)).onProgress(percentage, "download");
        }
    }

    /**
     * Copies the stream until the expected size is reached, the stream ends, idle turns true, or
     * more than 200 empty polls of 100 ms occur in a row. It then checks the file and returns it,
     * or returns null after deleting a failed or rejected file.
     */
    public File downloadUpgrade(UpgradeInfo up, app.upgrade.UpgradeRequest request) {
        InputStream inputStream = null;
        idle = false;
        try {
            String urlString = request.url.toExternalForm();
            // The name is the text after the last character with code 47, or code 92 if there is
            // none; with neither, a random number becomes the name.
            int slash = urlString.lastIndexOf(47);
            if (slash < 0) {
                slash = urlString.lastIndexOf(92);
            }
            String fileName = slash < 0 ? "" + Math.random() : urlString.substring(slash + 1);
            FileOutputStream fos = null;
            File tmpDir;
            try {
                // createTempFile is used only to find the temp folder, and the empty file it
                // creates is left there; if it fails, the current folder is used.
                tmpDir = File.createTempFile(fileName, "").getParentFile();
            } catch (IOException ex) {
                tmpDir = new File(".");
            }
            // An existing file of the same name in that folder is overwritten when the output
            // stream opens.
            File target = new File(tmpDir, fileName);
            this.expectedSize = up.size;
            logger.debug("Downloading upgrade from " + up.source + " to " + up.version + ", size " + up.size);
            this.downloadedBytes = 0L;
            String expectedSizeMsg = this.expectedSize > 0 ? "of " + Long.toString(this.expectedSize) : "";
            int idlePolls = 0;
            try {
                inputStream = new BufferedInputStream(request.url.openStream());
                fos = new FileOutputStream(target);
                byte[] buffer = new byte[1024];
                while (true) {
                    // When expectedSize is 0 or -1 the loop ends before reading, because
                    // downloadedBytes starts at 0.
                    if (idle || this.downloadedBytes >= this.expectedSize) {
                        break;
                    }
                    // available() counts bytes that can be read without blocking, so zero is
                    // treated as a stall; the end of the stream is only seen when read returns
                    // zero or less.
                    int count = inputStream.available();
                    if (count == 0) {
                        if (this.expectedSize > 0) {
                            double ratio = ((double) this.downloadedBytes) / ((double) this.expectedSize);
                            // During a stall, each poll lowers the ratio by 0.0001 before scaling:
                            // 500 of 1000 bytes after 50 polls gives (0.5 - 0.005) * 100 = 49.5,
                            // cast to 49, and anything below 1 is raised to 1.
                            int n = (int) ((ratio - ((0.02d * ((double) idlePolls)) / 200.0d)) * 100.0d);
                            if (n < 1) {
                                n = 1;
                            }
                            this.broadcastProgress(n);
                        }
                        CommonUtils.sleepMillis(100L);
                        idlePolls++;
                        // The 201st empty poll in a row, about 20 seconds, fails the download into
                        // the catch below.
                        if (idlePolls > 200) {
                            throw new Exception("The download connection broken.");
                        }
                    } else {
                        idlePolls = 0;
                        // The request is capped at both the buffer size and the available count.
                        int bytesRead = inputStream.read(buffer, 0, count > 1024 ? 1024 : count);
                        if (bytesRead > 0) {
                            fos.write(buffer, 0, bytesRead);
                            this.downloadedBytes += bytesRead;
                            if (this.expectedSize > 0) {
                                // Multiplying before dividing keeps integer precision: 512 of 2048
                                // bytes gives 51200 / 2048 = 25.
                                this.broadcastProgress((int) ((100 * this.downloadedBytes) / this.expectedSize));
                            }
                        } else {
                            break;
                        }
                    }
                }
                // Any normal exit from the loop reaches here, including end of stream before the
                // expected size, so a short file is left for the size check to reject.
                this.succeeded = true;
                this.downloadedBytes++;
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (fos != null) {
                        fos.flush();
                        fos.close();
                    }
                } catch (IOException ex2) {
                    logger.error(ex2, ex2);
                }
            } catch (Exception ex3) {
                // Any exception, including the stall timeout, marks the download failed and tells
                // listeners to try another server; the streams are still closed.
                logger.warn(ex3, ex3);
                this.broadcastMessage("Please try another server.");
                this.succeeded = false;
                idle = true;
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (fos != null) {
                        fos.flush();
                        fos.close();
                    }
                } catch (IOException ex4) {
                    logger.error(ex4, ex4);
                }
            } catch (Throwable th) {
                // Throwables that are not Exceptions close the streams and are rethrown, and the
                // finally block still resets idle.
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (fos != null) {
                        fos.flush();
                        fos.close();
                    }
                } catch (IOException ex5) {
                    logger.error(ex5, ex5);
                }
                throw th;
            }
            // The checksum is compared ignoring case against the upper-case hex from
            // Checksums.checksum, and the file length must equal up.size exactly.
            if (this.succeeded) {
                long size = target.length();
                String downloadedSum = Checksums.checksum(target);
                if (size == up.size && downloadedSum.equalsIgnoreCase(up.checksum)) {
                    logger.debug(target.getName() + " downloaded. Size " + size + " and Checksum ok");
                    this.broadcastMessage(ResourceManager.getBundleString("update", "downloadUpgradePackageSuccessfully"));
                    this.finished = true;
                    File file = target;
                    return file;
                }
                logger.debug("The file size or checksum does not match. Required size " + up.size + ", checksum " + up.checksum + ", " + "Downloaded size " + size + ", checksum " + downloadedSum);
                logger.warn("The downloaded upgrade package is invalid!Please report back to Acme support");
                this.broadcastMessage("The downloaded upgrade package is invalid!Please report back to Acme support");
                // A rejected file is deleted before null is returned.
                target.delete();
                return null;
            }
            // A failed transfer also loses its partial file.
            target.delete();
            return null;
        } finally {
            // Runs on every path, so isIdle reports true once the call ends.
            idle = true;
        }
    }

    public File getDownloadedFile() {
        return this.downloadedFile;
    }

    /**
     * False from the start of a downloadUpgrade call until it fails or returns.
     */
    public static boolean isIdle() {
        return idle;
    }

    public static UpgradeDownloader getCurrent() {
        return current;
    }
}
