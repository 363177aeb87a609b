/*
 * Entry point that applies an update from exactly two arguments. "-u" plus a source passes the
 * source to the shared Updater instance. A folder plus a package file, both present, create an
 * Updater and run performUpdate. Success then shows messages and reloads the main window, failure
 * shows a failure message, and the updater is closed either way.
 */
package app.update2;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import app.i18n.ResourceManager;
import app.log.LogConfig;

import app.ui.UpdateProgressDialog;

import org.apache.log4j.Logger;

public class UpgradeLauncher {
    private static Logger logger = LogConfig.getLogger(UpgradeLauncher.class);

    private Updater updater = null;

    /**
     * Owner of the success dialog; null until setParentFrame is called, which leaves the dialog
     * without an owner window.
     */
    private static JFrame parentFrame = null;

    /**
     * Passed to performUpdate; it is public and static, so other code can change it before main
     * runs.
     */
    public static boolean upgradeFlag = true;

    public static void main(String[] args) {
        Updater updater = null;
        boolean runUpdate = false;
        boolean failed = false;
        try {
            // Any other argument count does nothing.
            if (args.length == 2) {
                if (args[0].equals("-u")) {
                    // This branch never sets updater or runUpdate, so none of the success, failure
                    // or close handling below runs for it.
                    Updater.getInstance().setProgressListener(UpdateProgressDialog.getInstance());
                    Updater.getInstance().updateFrom((Object) args[1]);
                } else {
                    File targetDir = new File(args[0]);
                    File updateFile = new File(args[1]);
                    if (logger.isDebugEnabled()) {
                        logger.debug("targetDir:" + targetDir.getAbsolutePath());
                        logger.debug("updatePackageFile:" + updateFile.getAbsolutePath());
                    }
                    // Bad arguments only log an error; updater stays null, so no dialog appears.
                    if (!targetDir.exists() || !targetDir.isDirectory() || !updateFile.exists()) {
                        logger.error("required parameters: old_version_folder updateFile.jar");
                    } else {
                        updater = Updater.create(targetDir, updateFile);
                        updater.setProgressListener(UpdateProgressDialog.getInstance());
                        updater.performUpdate(upgradeFlag);
                        // Set only if performUpdate returns without throwing.
                        runUpdate = true;
                    }
                }
            }
        } catch (Exception ex) {
            // If performUpdate threw, updater is set but runUpdate is false, which leads to the
            // failure branch.
            logger.warn(ex, ex);
            failed = true;
        }
        if (updater != null) {
            if (runUpdate) {
                updater.showSuccess(ResourceManager.getBundleString("update", "upgradeSuccessfully"));
                ResourceManager.getBundleString("about", "versionNumber");
                JOptionPane.showMessageDialog(parentFrame, ResourceManager.getBundleString("update", "upgradeSuccessfully"), ResourceManager.getDefaultString("message"), 1);
                app.ui.MainWindow.getInstance().reload();
            } else {
                updater.showFailure(ResourceManager.getBundleString("update", "upgradeUnsuccessfully"));
            }
            // close runs after either outcome once an updater was created.
            updater.close();
        }
    }

    public static JFrame getParentFrame() {
        return parentFrame;
    }

    public static void setParentFrame(JFrame newFrame) {
        parentFrame = newFrame;
    }
}
