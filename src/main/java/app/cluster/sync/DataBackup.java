/*
 * Packs the working-directory folders "db" and "usbstore" into zip files and restores them from
 * received archives. The create methods write to a new temp zip and return its path, which
 * ClusterService sends to other nodes. Before a restore deletes anything, it saves the current
 * folders into a timestamped zip under "backup". If a later step fails, it deletes the folders
 * again and unzips that saved copy. The database restore also shuts the database down first and
 * marks the cluster service ready when it succeeds.
 */
package app.cluster.sync;

import app.archive.ZipUtil;

import app.hibernate.HibernateHelper;
import app.hibernate.SessionManager;

import app.util.FileUtil;

import app.log.LogConfig;

import vpn.usbkey.UsbKeyStore;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class DataBackup {
    private static Logger log = LogConfig.getLogger(DataBackup.class);

    public static String createDbAndUsbBackup() {
        ZipUtil zip = new ZipUtil(true, true);
        // If createTempFile throws, the method returns this empty path.
        String zipName = "";
        try {
            //create temporary file to call zip util api.
            zipName = File.createTempFile("DbAndUSBData_", ".zip").getAbsolutePath();
            zip.zipFile(zipName, "db");
            zip.zipFile(zipName, "usbstore");
            zip.closeZip();
        } catch (IOException e) {
            log.error(e, e);
        }
        return zipName;
    }

    public static String createUsbBackup() {
        ZipUtil zip = new ZipUtil(true, true);
        String zipName = "";
        try {
            //create temporary file to call zip util api.
            zipName = File.createTempFile("USBData_", ".zip").getAbsolutePath();
            zip.zipFile(zipName, "usbstore");
            zip.closeZip();
            if (log.isDebugEnabled()) {
                log.debug("zip usb store");
            }
        } catch (IOException e) {
            log.error(e, e);
        }
        return zipName;
    }

    public static void restoreDbAndUsbBackup(String filename) {
        ZipUtil zip = new ZipUtil(true, true);
        // Marks the point after which the folders may already be gone, so a rollback is attempted
        // only from then on.
        boolean deleted = false;
        String zipName = "";
        try {
            File folder = new File("backup");
            if (!folder.exists()) {
                folder.mkdir();
            }
            // The millisecond timestamp keeps the safety copy from each restore separate from the
            // others.
            zipName = folder.getAbsolutePath() + File.separator + "DbAndUSBData_backup_" + System.currentTimeMillis() + ".zip";
            zip.zipFile(zipName, "db");
            zip.zipFile(zipName, "usbstore");
            zip.closeZip();

            HibernateHelper.executeSql("SHUTDOWN"); // the next session opens the fetched database
            SessionManager.closeSession(); // its connection died with the database
            // Set before the deletes, so a failure partway through deleting still triggers the
            // rollback.
            deleted = true;
            FileUtil.deleteFolder("db", false);
            FileUtil.deleteFolder("usbstore", false);

            ZipUtil simpleZip = new ZipUtil(false);
            // The archive holds the relative folders "db" and "usbstore", so unzipping into
            // user.dir puts them back where the relative paths resolve.
            simpleZip.unzipFile(filename, System.getProperty("user.dir"));
            UsbKeyStore.reload();
            // Set only after the new data is in place. syncFromMaster is polling this flag.
            ClusterService.getInstance().setReady(true);
        } catch (Exception e) {
            log.error(e, e);
            if (deleted) {
                try {
                    FileUtil.deleteFolder("db", false);
                    FileUtil.deleteFolder("usbstore", false);
                    // The rollback restores the safety copy saved above. A failure here is only
                    // logged.
                    new ZipUtil(false).unzipFile(zipName, System.getProperty("user.dir"));
                    UsbKeyStore.reload();
                } catch (Exception e2) {
                    log.error(e2, e2);
                }
            }
        }
    }

    /**
     * Follows the same save, delete, unzip and rollback steps as the database restore, but touches
     * only usbstore and does not stop the database.
     */
    public static void restoreUsbBackup(String filename) {
        ZipUtil zip = new ZipUtil(true, true);
        boolean deleted = false;
        String zipName = "";
        try {
            File folder = new File("backup");
            if (!folder.exists()) {
                folder.mkdir();
            }
            zipName = folder.getAbsolutePath() + File.separator + "USBData_backup_" + System.currentTimeMillis() + ".zip";
            zip.zipFile(zipName, "usbstore");
            zip.closeZip();

            deleted = true;
            FileUtil.deleteFolder("usbstore", false);

            ZipUtil simpleZip = new ZipUtil(false);
            simpleZip.unzipFile(filename, System.getProperty("user.dir"));
        } catch (Exception e) {
            log.error(e, e);
            if (deleted) {
                try {
                    FileUtil.deleteFolder("usbstore", false);
                    new ZipUtil(false).unzipFile(zipName, System.getProperty("user.dir"));
                } catch (Exception e2) {
                    log.error(e2, e2);
                }
            }
        }
        // The key store is reloaded after both success and failure, because this call sits outside
        // the try.
        UsbKeyStore.reload();
    }
}
