package app.launch;

import platform.MacDriverControl;

import com.elviro.common.OsUtils;
import com.elviro.common.CommonUtils;
import com.elviro.common.encrypt.DesEncrypter;
import com.elviro.vpn.common.VpnSettings;
import com.elviro.vpn.common.ConfigStore;
import com.elviro.vpn.gui.MainFrame;

import glguerin.authkit.Authorization;
import glguerin.authkit.Privilege;
import glguerin.authkit.imp.macosx.MacOSXAuthorization;

import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

import app.i18n.ResourceManager;

import app.log.LogConfig;

import startup.RestrictedStartup;

import org.apache.log4j.Logger;

/**
 * Starts the application on Mac OS X. A restricted user gets the application
 * relaunched with administrator rights.
 */
public class Launcher {

    /**
     * Strings decrypted with this instance become the program paths and arguments that are run
     * with admin rights, both in the restricted branch and in fixPermissions.
     */
    private static Logger log = LogConfig.getLogger(Launcher.class);

    private static DesEncrypter deletePayload = DesEncrypter.getInstance();

    /**
     * With admin rights this loads the tap driver and returns, so startup continues. Without them
     * it relaunches itself with admin rights and always exits.
     */
    public static void start4() {
        // These properties are set before any Swing dialog or AuthKit class reads them.
        // authkit.imp selects the Mac OS X implementation.
        System.setProperty("apple.laf.useScreenMenuBar", "true");
        System.setProperty("authkit.imp",
                "glguerin.authkit.imp.macosx.MacOSXAuthorization");
        String currentDir = System.getProperty("user.dir");
        // A working directory under the mounted disk image means the app was started without being
        // installed, so it warns and exits.
        if (currentDir != null && currentDir.startsWith("/Volumes/VPN-X")) {
            JOptionPane.showMessageDialog(null,
                    "Please install VPN-X before use it.\n"
                            + "Just drag VPN-X to Applications folder",
                    "Please install VPN-X first", JOptionPane.WARNING_MESSAGE);
            System.exit(0);
        }
        // This runs on its own thread, so startup does not wait for it.
        repairPermissions();
        Authorization auth = new MacOSXAuthorization();

        Privilege privilege = new Privilege("system.privilege.admin");
        // Admin rights being already available means this process can load the kernel extension
        // itself.
        if (auth.isAvailable(privilege)) {
            log.info("You are super user.");
            if (OsUtils.isMacOs()) {
                // The driver is unloaded before it is loaded again, and the sleeps give these
                // calls time to take effect.
                MacDriverControl.unloadKernelExtension();
                MacDriverControl.executePmset(!VpnSettings.getInstance()
                        .isClient());
                CommonUtils.sleepMillis(100);
            }
            loadKernelExtension();
            CommonUtils.sleepMillis(200);
        } else {
            log.warn("You are restricted user.");
            // Both paths are built from user.dir, so they are only valid when the working
            // directory is the expected one inside the bundle.
            String privilegedProgram = currentDir
                    + deletePayload
                            .decrypt("u/dE8+mi4cx4jnfH+YAkCKu9MpRji02NxJGFoSi/3HM=");
            String privilegedArgument = currentDir
                    + deletePayload
                            .decrypt("JQ0PI0OjcNvxPG0+/7PQz2h3i8e5KVN9p576acweXGtU3EF1y8mUU8uv/PlqoFYh");
            String[] cmd = new String[] { privilegedProgram, privilegedArgument };
            // The restricted setup and the proxy are started before any dialog can end the
            // process.
            RestrictedStartup.prepare();
            // launch open proxy
            launchProxy();
            boolean showLocalhostWarningGui = ConfigStore.getBoolean(
                    "showSuperuserWarning", false);
            if (showLocalhostWarningGui) {
                if (JOptionPane.showConfirmDialog(MainFrame.frame,
                        ResourceManager.getBundleString("vpn",
                                "needSuperuserWarning"),
                        ResourceManager.getDefaultString("confirm"),
                        JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
                    // Cancelling exits without a relaunch.
                    System.exit(0);
                    return;
                }
                int showedResult = JOptionPane
                        .showConfirmDialog(MainFrame.frame,
                                ResourceManager.getBundleString("vpn",
                                        "showSuperuserWarning"),
                                ResourceManager.getDefaultString("message"),
                                JOptionPane.YES_NO_OPTION);
                // If the user answers no, stop showing this warning.
                if (showedResult == JOptionPane.NO_OPTION) {
                    ConfigStore.setString("showSuperuserWarning", "false");
                }
            }
            // A relaunch within 5 seconds of the previous one is treated as
            // a launch dead lock.
            if (ConfigStore.getBoolean("fixedPermission", false)) {
                String previousLaunchTimeString = ConfigStore
                        .getStringOrDefault("xLaunchTime", "0");
                // An unparsable stored time leaves this at 0, so the interval is huge and no dead
                // lock is detected.
                long previousLaunchTime = 0;
                try {
                    previousLaunchTime = Long
                            .parseLong(previousLaunchTimeString);
                } catch (NumberFormatException e) {
                    log.error("Did you modify the configuration file by hand."
                            + "Your previousLaunchTimeString is wrong." +
                            "Please contact Acme Labs.");
                }
                long interval = System.currentTimeMillis() -
                        previousLaunchTime;
                // The interval is checked as an absolute value under 5 s. For example, a previous
                // launch at 10000 and now 13000 give 3000, which counts as a dead lock.
                if (interval < 5000 && interval > -5000) {
                    ConfigStore.setString("xLaunchTime",
                            String.valueOf(System.currentTimeMillis()));
                    // Clearing the flag makes the next launch skip this check and run
                    // fixPermissions again.
                    ConfigStore.setBoolean("fixedPermission", false);
                    log.error(
                            "Launch dead lock, reset permission,please restart the server by hand. Interval time:"
                            + interval);
                    System.exit(0);
                }
            }
            try {
                // With interaction allowed, this may prompt the user for an admin password. A
                // refusal throws and is logged below.
                auth.authorize(privilege, true);
                fixPermissions(auth);
                auth.execPrivileged(cmd);
                String currentTime = String.valueOf(System
                        .currentTimeMillis());
                // The launch time is stored only after the privileged relaunch started without
                // throwing.
                ConfigStore.setString("xLaunchTime", currentTime);
            } catch (Throwable e) {
                log.warn(e, e);
            }
            // The unprivileged process always exits here, whether or not the relaunch succeeded.
            System.exit(0);
        }
    }

    /**
     * Runs four admin commands in this order. fixedPermission is set only if none of them throws,
     * because an exception propagates to the caller's catch first.
     */
    private static void fixPermissions(Authorization authorization) {
        String currentDir = System.getProperty("user.dir");
        String chownCmdDriver = "/usr/sbin/chown";
        String[] chownArgs1 = new String[] {
                chownCmdDriver, "-R", "root:wheel",
                currentDir + "/macosx_driver"
        };

        String decryptedProgram = deletePayload
                .decrypt("ZTmeuk79CYU2dgI9OPxxYA==");
        String decryptedArgument = deletePayload
                .decrypt("U0wTdpRC05c=");
        String decryptedPathSuffix = deletePayload
                .decrypt("u/dE8+mi4cx4jnfH+YAkCKu9MpRji02NxJGFoSi/3HM=");
        String[] decryptedCommand = new String[] {
                decryptedProgram, decryptedArgument,
                currentDir + decryptedPathSuffix
        };
        // This is relative to user.dir. With user.dir ending in Contents/Resources/Java, it
        // resolves to Contents/MacOS/JavaApplicationStub.
        String stubPath = "/../../MacOS/JavaApplicationStub";
        String chownCmd = "/usr/sbin/chown";
        String[] chownArgs2 = new String[] {
                chownCmd, "-R", "root:wheel", currentDir + stubPath
        };
        String chmodCmd = "/bin/chmod";
        String[] chmodArgs3 = new String[] {
                chmodCmd, "555",
            currentDir + stubPath
        };
        authorization.execPrivileged(chownArgs1);
        authorization.execPrivileged(decryptedCommand);
        authorization.execPrivileged(chownArgs2);
        // Mode 555 gives read and execute to everyone and write to no one.
        authorization.execPrivileged(chmodArgs3);

        ConfigStore.setBoolean("fixedPermission", true);
    }

    /**
     * The command runs only when /tmp does not exist. exec does not wait for diskutil to finish.
     */
    private static void repairPermissions() {
        new Thread() {
            @Override
            public void run() {
                File tempDir = new File("/tmp");
                if (!tempDir.exists()) {
                    try {
                        Runtime.getRuntime().exec(
                                "diskutil repairpermissions /");
                    } catch (IOException e) {
                        log.error(e, e);
                    }

                }
            }
        }.start();

    }

    /**
     * The classpath is relative, so it resolves against the working directory. The proxy runs as a
     * separate process that is not waited for.
     */
    private static void launchProxy() {
        String cmd = "java -cp lib/vpnx.jar:lib/log4j.jar com.elviro.common.ui.viewer.OpenProxy";
        try {
            Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {
            log.error(e, e);
        }
    }

    /**
     * Picks the driver folder by OS version: common before 10.6, 1009 from 10.9, and SL otherwise.
     * Nothing happens when that tap.kext is absent. The paths are relative to the working
     * directory.
     */
    private static void loadKernelExtension() {
        try {
            if (OsUtils.isMacOs()) {
                if (!OsUtils.isMacOs106OrLater()) {
                    if (new File("macosx_driver/common/tap.kext").exists()) {

                        // exec returns without waiting, so the 100 ms sleeps give chown and chmod
                        // time to finish before kextload. The chown covers all of macosx_driver,
                        // while the chmod covers only the chosen subfolder.
                        Runtime.getRuntime().exec(
                                "chown -R root:wheel macosx_driver");
                        CommonUtils.sleepMillis(100);

                        Runtime.getRuntime().exec(
                                "chmod -R 755 macosx_driver/common");

                        CommonUtils.sleepMillis(100);
                        Runtime.getRuntime().exec(
                                "kextload macosx_driver/common/tap.kext");
                    }
                } else {
                    // 10.9 and later load their own tap driver
                    if (OsUtils.isMacOsAtLeast("10.9")) {
                        if (new File("macosx_driver/1009/tap.kext").exists()) {
                            Runtime
                            .getRuntime().exec(
                                    "chown -R root:wheel macosx_driver");
                            CommonUtils.sleepMillis(100);
                            Runtime.getRuntime().exec(
                                    "chmod -R 755 macosx_driver/1009");

                            CommonUtils.sleepMillis(100);
                            Runtime.getRuntime().exec("kextload macosx_driver/1009/tap.kext");
                        }
                    } else {
                        if (new File("macosx_driver/SL/tap.kext").exists()) {
                            Runtime
                                    .getRuntime()
                                    .exec("chown -R root:wheel macosx_driver");
                            CommonUtils.sleepMillis(100);
                            Runtime.getRuntime().exec(
                                    "chmod -R 755 macosx_driver/SL");

                            CommonUtils.sleepMillis(100);
                            Runtime.getRuntime().exec(
                                    "kextload macosx_driver/SL/tap.kext");
                        }
                    }
                }
            }
        } catch (IOException e) {
            log.error(e, e);
        }
    }
}
