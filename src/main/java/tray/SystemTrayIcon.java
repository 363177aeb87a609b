/*
 * Puts the application logo in the tray through java.awt.SystemTray, with a popup menu to show the
 * main frame or exit, and shows an information message when an update notice arrives. getInstance
 * creates one instance, builds the menu and icon in initTray, then registers the instance with
 * EmoticonIcon for update callbacks. Visibility is not controlled here: isVisible reports true and
 * setVisible does nothing, while remove detaches the icon from the tray.
 */
package tray;

import com.elviro.update.UpdateNotificationListener;
import com.elviro.update.EmoticonIcon;
import com.elviro.vpn.common.ConfigStore;
import com.elviro.vpn.gui.ChatResources;
import com.elviro.vpn.gui.MainFrame;

import app.i18n.ResourceManager;
import app.log.LogConfig;

import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.Hashtable;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

public class SystemTrayIcon implements TrayIconHandler, UpdateNotificationListener{
    private static SystemTrayIcon instance = null;

	private static Logger logger = LogConfig.getLogger(SystemTrayIcon.class);

    /**
     * Lazily creates the instance, assigning the field before initTray and registration; later
     * calls return the same object.
     */
    public static SystemTrayIcon getInstance() {
        if (instance == null) {
        	instance = new SystemTrayIcon();
        	instance.initTray();
        	EmoticonIcon.getInstance().addUpdateListener(instance);
        }
        return instance;
    }

    /**
     * Package-private and set by initTray; it stays null if TrayIcon construction throws.
     */
    TrayIcon trayIcon = null;
    SystemTray systemTray = null;


	private void initTray() {

        // SystemTray.getSystemTray throws UnsupportedOperationException where no tray exists,
        // which is why TrayIconFactory checks isSupported before getInstance.
        systemTray = SystemTray.getSystemTray();

        // Create a popup menu components
        PopupMenu popup = new PopupMenu();
        MenuItem defaultItem = new MenuItem(
        		ResourceManager.getDefaultString("showMainFrame"));
        defaultItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                MainFrame.showMainFrame();
            }
        });
        popup.add(defaultItem);

        String exitStr = ResourceManager.getDefaultString("exit");
		MenuItem exitItem = new MenuItem(exitStr);
        exitItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                MainFrame.exit();
            }
        });
        popup.add(exitItem);

        ImageIcon image = ChatResources.getIcon("logo");
        try {
        	// Starts with an empty tooltip, which setToolTip fills later; auto-size scales the
        	// logo to the tray's icon size.
        	trayIcon = new TrayIcon(image.getImage(), "", popup);
        	trayIcon.setImageAutoSize(true);
        } catch (Exception ex) {
        	logger.error(ex, ex);
        }
        try {
            // A failure to add is logged without the exception, and the icon stays unattached.
            systemTray.add(trayIcon);
        } catch (AWTException ex) {
			logger.error("TrayIcon could not be added.");
        }
	}


	public void addMouseListener(MouseListener listener) {
		trayIcon.addMouseListener(listener);
	}


	public void setToolTip(String tooltip) {
		trayIcon.setToolTip(tooltip);
	}


	public static boolean isSupported() {
		return SystemTray.isSupported();
	}


	public void remove() {
		// Guards against a tray or icon that was never created, so remove can be called after a
		// failed initTray.
		if (systemTray != null  &&  trayIcon != null) {
			systemTray.remove(trayIcon);
		}
	}


	/* (non-Javadoc)
	 * @see tray.TrayIconHandler#isVisible()
	 */
	public boolean isVisible() {
		return true;
	}


	/* (non-Javadoc)
	 * @see tray.TrayIconHandler#setVisible(boolean)
	 */
	public void setVisible(boolean show) {
	}


	/* (non-Javadoc)
	 * @see tray.TrayIconHandler#getComponents()
	 */
	public Hashtable getComponents() {
		// Builds a new table on every call, keyed SystemTray and TrayIcon; Hashtable rejects null
		// values, so both fields must have been set.
		Hashtable componets = new Hashtable();
        componets.put("SystemTray", systemTray);
        componets.put("TrayIcon", trayIcon);
		return componets;
	}


	/* (non-Javadoc)
	 * @see UpdateNotificationListener#showUpdateNotification(java.lang.String)
	 */
	public void showUpdateNotification(String version) {
		// A missing setting counts as enabled; only an explicit false suppresses the message.
		if (ConfigStore.getBoolean(
				"enableUpdateNotification", true) == true) {
			try {
				if (instance != null) 	{
					// The caption is the localized message string, and the text is the update
					// message followed by the version in parentheses; any exception, including one
					// from a null trayIcon, is logged.
					trayIcon.displayMessage(
							ResourceManager.getDefaultString("message"),
							ResourceManager.getBundleString("update",
									"updateAvailable")
									+ "(" + version + "). ",
							TrayIcon.MessageType.INFO);
				}
			} catch (Exception ex) {
				logger.error(ex, ex);
			}
		}

	}
}
