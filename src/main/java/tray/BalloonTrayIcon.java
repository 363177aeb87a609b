/*
 * Puts the application logo in the Windows notification area through WindowsTrayIcon, with a popup
 * menu to show the main frame or exit, and shows a balloon when an update notice arrives.
 * getInstance creates a single instance, builds the icon and menu in initTray, then registers the
 * instance with EmoticonIcon so that showUpdateNotification is called for updates. The other
 * methods pass straight through to the trayIcon field, so they depend on initTray having created
 * it.
 */
package tray;

import com.elviro.update.UpdateNotificationListener;
import com.elviro.update.EmoticonIcon;
import com.elviro.vpn.common.ConfigStore;
import com.elviro.vpn.gui.ChatResources;
import com.elviro.vpn.gui.MainFrame;

import app.i18n.ResourceManager;
import app.log.LogConfig;

import com.jeans.trayicon.TrayIconException;
import com.jeans.trayicon.TrayIconPopup;
import com.jeans.trayicon.TrayIconPopupSimpleItem;
import com.jeans.trayicon.WindowsTrayIcon;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.Hashtable;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

/**
 * Show Windows Tray Icon
 *
 */
public class BalloonTrayIcon implements TrayIconHandler, UpdateNotificationListener{


    private static BalloonTrayIcon instance = null;
	private static Logger logger = LogConfig.getLogger(BalloonTrayIcon.class);

    /**
     * Lazily creates the instance: the field is assigned before initTray runs and before
     * registration, and later calls return the same object without rebuilding the tray.
     */
    public static BalloonTrayIcon getInstance() {
        if (instance == null) {
        	instance = new BalloonTrayIcon();
        	instance.initTray();
        	EmoticonIcon.getInstance().addUpdateListener(instance);
        }
        return instance;
    }

	/**
	 * Set once by initTray; it stays null if construction throws, and the exception is logged.
	 */
	private WindowsTrayIcon trayIcon = null;

	/**
	 * Created on the first getComponents call and reused afterwards.
	 */
	private Hashtable components = null;

	private void initTray() {


		// The library is initialised with an application name before any icon is constructed.
		WindowsTrayIcon.initTrayIcon("vpn-x");
        ImageIcon image = ChatResources.getIcon("logo");

        try {
        	trayIcon = new WindowsTrayIcon(image.getImage(),
            		32, 32);
        } catch (Exception ex) {
				logger.error(ex, ex);
        }

		// Cretae popup menu on tray icon
		TrayIconPopup popup = new TrayIconPopup();
		TrayIconPopupSimpleItem mainItem = new TrayIconPopupSimpleItem(
				ResourceManager.getDefaultString("showMainFrame"));
		mainItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				MainFrame.showMainFrame();
			}
		});
		// Marks the show-main-frame entry as the menu's default item.
		mainItem.setDefault(true);
		popup.addMenuItem(mainItem);

		TrayIconPopupSimpleItem exitItem = new TrayIconPopupSimpleItem(
				ResourceManager.getDefaultString("exit"));
		exitItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				MainFrame.exit();
			}
		});
		popup.addMenuItem(exitItem);

		// The popup is attached before the icon is made visible.
		trayIcon.setPopup(popup);
		trayIcon.setVisible(true);
	}

	/* (non-Javadoc)
	 * @see tray.TrayIconHandler#addMouseListener(java.awt.event.MouseListener)
	 */
	public void addMouseListener(MouseListener listener) {

		trayIcon.addMouseListener(listener);
	}


	/* (non-Javadoc)
	 * @see tray.TrayIconHandler#setToolTip(java.lang.String)
	 */
	public void setToolTip(String tooltip) {
		trayIcon.setToolTipText(tooltip);
	}


	/* (non-Javadoc)
	 * @see tray.TrayIconHandler#remove()
	 */
	public void remove() {
		// Calls the static WindowsTrayIcon.cleanUp rather than acting on the trayIcon field.
		com.jeans.trayicon.WindowsTrayIcon.cleanUp();
	}


	/* (non-Javadoc)
	 * @see tray.TrayIconHandler#isVisible()
	 */
	public boolean isVisible() {
		return trayIcon.isVisible();
	}


	/* (non-Javadoc)
	 * @see tray.TrayIconHandler#setVisible(boolean)
	 */
	public void setVisible(boolean show) {
		trayIcon.setVisible(show);
	}


	/* (non-Javadoc)
	 * @see tray.TrayIconHandler#getComponents()
	 */
	public Hashtable getComponents() {
		// The table is built once, and its single entry is put again only when trayIcon has
		// changed, so callers keep seeing the same Hashtable.
		if (components == null) {
			components = new Hashtable();
			components.put("WindowsTrayIcon", trayIcon);

		} else {
			if (components.get("WindowsTrayIcon") != trayIcon) {
				components.put("WindowsTrayIcon", trayIcon);
			}
		}
		return components;
	}


	/* (non-Javadoc)
	 * @see UpdateNotificationListener#showUpdateNotification(java.lang.String)
	 */
	public void showUpdateNotification(String version) {
		// A missing setting counts as enabled; only an explicit false suppresses the balloon.
		if (ConfigStore.getBoolean(
				"enableUpdateNotification", true) == true) {
			try {
				if (instance != null) 	{
					// The balloon text is the localized update message followed by the version in
					// parentheses, titled with the localized message string; a TrayIconException
					// is logged.
					trayIcon.showBalloon(
							ResourceManager.getBundleString("update",
									"updateAvailable") + "(" + version + "). ",

							ResourceManager.getDefaultString("message"),
							0,
							1);
				}
			} catch (TrayIconException ex) {
				logger.error(ex, ex);
			}
		}
	}
}
