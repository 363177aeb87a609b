package tray;

import java.awt.event.MouseListener;
import java.util.Hashtable;

/**
 * Common interface over the Windows library icon and the java.awt.SystemTray icon, so callers need
 * not know which one TrayIconFactory chose.
 */
public interface TrayIconHandler {
	/**
	 * Add an mouse listener handler for this tray icon
	 *
	 * @param listener
	 */
	public void addMouseListener(MouseListener listener);

	/**
	 * set tooltip
	 * @param tooltip
	 */
	public void setToolTip(String tooltip);

	/**
	 * remove this tray icon, release resource
	 */
	public void remove();


	/**
	 * check if this icon is visible
	 * @return
	 */
	public boolean isVisible();

	/**
	 * set visible of this tray icon
	 * @param show
	 */
	public void setVisible(boolean show);

	/**
	 * Retrieve components used by this tray icon implementation
	 *
	 * @return a hashtable includes components used,  key is it's name,
	 *  value is java component instance
	 */
	public Hashtable getComponents();
}
