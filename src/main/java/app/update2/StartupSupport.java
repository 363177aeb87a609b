package app.update2;

import com.elviro.common.OsUtils;

import java.io.File;

import app.log.LogConfig;
import app.util.FileUtil;

import org.apache.log4j.Logger;

public class StartupSupport {
  private static Logger logger = LogConfig.getLogger(StartupSupport.class);
  public static final String TEMP_NATIVE_DIR = "_tmpnativefiles";

  /**
   * The path is relative to the working directory.
   */
  private static boolean isTempNativeDirPresent() {
    File f = new File(TEMP_NATIVE_DIR);
    if (!f.exists() || !f.isDirectory()) {
      return false;
    }

    return true;
  }

  public static void cleanTempNativeFiles() {
    if (!isTempNativeDirPresent()) {
      return;
    }

    try {
      // An exception from any step skips the remaining deletions and is only logged.
      FileUtil.deleteFiles(TEMP_NATIVE_DIR, "", "updateFileDirList", false);
      FileUtil.deleteFiles(TEMP_NATIVE_DIR, false);
      FileUtil.deleteFiles("updateFileDirList", false);
    } catch (Exception ex) {
      logger.error(ex, ex);
    }
  }

  /**
   * Copies the server or client logo over logo.icns on macOS.
   * 
   * @param isServer
   *          - true to use the server logo, otherwise the client logo
   */
  public static void applyLogo(boolean isServer) {
    try {
      // On other operating systems this does nothing. The paths resolve against the parent of the
      // working directory, and logo.icns is overwritten.
      if (OsUtils.isMacOs()) {
        if (isServer) {
          FileUtil.copyFile("../logo_server.icns", "../logo.icns");
        } else {
          FileUtil.copyFile("../logo_client.icns", "../logo.icns");
        }
      }
    } catch (Exception ex) {
      logger.error(ex, ex);
    }
  }

  public static void checkTempNativeDir() {
    if (!isTempNativeDirPresent()) {
      return;
    }
  }
}
