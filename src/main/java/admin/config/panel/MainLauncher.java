/*
 * Starts the configuration client. main sets default fonts, and then the constructor loads
 * admin.properties into shared static stores, optionally shows a splash window, and opens the main
 * ConfigHolder window. The static fields hold the loaded properties, the two stores built from
 * them, and values derived from them, such as the window title and version that other classes
 * read.
 */
package admin.config.panel;

import app.config.ServerConfig;

import com.elviro.common.OsUtils;

import java.awt.Font;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.UIManager;

import app.admin.util.ProxyUtil;

import app.log.LogConfig;

import settings.OptionsStore;

import ui.DialogUtil;
import ui.SplashWindow;

import org.apache.log4j.Logger;

public class MainLauncher
{

  boolean packWindow = false;
  boolean showSplash = false;
  private SplashWindow splashWindow = null;

  public static Properties properties = null;
  public static String productName = "";
  public static String appTitle = "";

  public static ServerConfig configStore = new ServerConfig();
  public static OptionsStore optionsStore = new OptionsStore();

  public static String adminFilePath = ProxyUtil.resolveUserPath("admin.properties");
  public static String managementServer = "127.0.0.1";
  public static String version = "";

  private static Logger logger = LogConfig.getLogger("com.elviro.client.admin.gui.MainWin");

  public MainLauncher()
  {

    loadConfig();

    // Read after loadConfig, so these values come from the admin properties; version defaults to
    // unknown version.
    showSplash= configStore.getBoolean("showSplash",true);
    version= configStore.getString("version","unknown version");

    //show a splash window when the application is loading
    if (showSplash)
    {
    	splashWindow = new SplashWindow();
        DialogUtil.placeWindow(splashWindow);
    	splashWindow.setVisible(true);
    }

    ConfigHolder frame = new ConfigHolder();
    if (packWindow)
    {
      frame.pack();
    }
    else
    {
      frame.validate();
    }
    DialogUtil.placeWindow(frame);
    frame.setVisible(true);

    if (showSplash)
    {
    	if(OsUtils.needsWindowReorder())
        {
    	   splashWindow.toFront();
        }
    }

    // give time to show splash window
    try
    {
      // Sleeps on the calling thread for 3000 ms after the main window is shown, whether or not
      // the splash is enabled.
      Thread.sleep(3000);
    }
    catch (InterruptedException e) {
      System.err.println("Splash Window Interrupted!");}
    // hide and dispose splash window
    if (showSplash)
    {
    	if(OsUtils.needsWindowReorder())
        {
    	  splashWindow.toBack();
        }
    	splashWindow.dispose();
    }
  }

  public static void loadConfig()
  {
    properties = ServerConfig.readPropertiesFile(adminFilePath);
    if (properties == null)
    {
      logger.error("Cann't load \"" + adminFilePath + "\".");
      // An empty Properties replaces a missing file, so the stores below still get a non-null
      // object.
      properties = new Properties();
    }
    try
    {
      configStore.init(properties,"proxyadmin");
    }
    catch (Exception ex)
    {
      logger.error(ex);
    }

    optionsStore.setProperties(properties);
    optionsStore.setFilePath(adminFilePath);

    productName = configStore.getString("productName", "A-Proxy");
    // With no productName set, the title is the default name followed by GUI configure client
    // tool.
    appTitle = productName + " GUI configure client tool";
    managementServer = configStore.getString("manangeServer", "127.0.0.1").trim();

  }

  public static void main(String args[])
  {
	// Runs before any component is created, so the new font defaults apply to all of them.
	applyDefaultFonts();

    // just use the default look and feel
    new MainLauncher();
  }
  
  public static void applyDefaultFonts()
  {
    String fontName="dialog";
	int fontWidth=12;
    try
    {
      for (Enumeration keys = UIManager.getDefaults().keys(); keys.hasMoreElements();)
      {
        String key = keys.nextElement().toString();
        // Keeps only defaults keys containing font or Font and skips every other key; each match
        // gets a new plain 12-point dialog font.
        if(key.indexOf("font")==-1 && key.indexOf("Font")==-1 )
        {
          continue;
        }
        UIManager.put(key, new Font(fontName, Font.PLAIN, fontWidth));
      }
    }
    catch (Exception ex)
    {
      logger.error("Tool:changeDefaultFonts error:" + ex.getMessage());
    }
  }
}
