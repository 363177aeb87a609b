/*
 * Picks and caches the tray icon implementation, or returns null when the tray is disabled or no
 * implementation fits this platform.
 */
package tray;

import com.elviro.common.PropertyReader;
import com.elviro.common.OsUtils;
import com.elviro.vpn.common.ConfigStore;

/**
 * To decide which version of tray icon implementation to be
 * used.
 *
 */
public class TrayIconFactory {

	/**
	 * Ensures the useThirdPartyTrayicon value is written back to the config only on the first
	 * lookup that gets past the cache.
	 */
	private static boolean firstRun = true;

	private static TrayIconHandler trayIcon = null;

	/**
	 * Get tray icon instance according to system detection
	 *
	 * @return
	 */
	public static TrayIconHandler getTrayIcon() {
		boolean disableTrayIcon = ConfigStore.getBoolean(
				"disableTrayIcon", false);

		// Checked before the cache, so setting disableTrayIcon makes later calls return null even
		// after an icon exists.
		if (disableTrayIcon) {
			return null;
		}
		if (trayIcon != null) {
			return trayIcon;
		}
		PropertyReader config = new PropertyReader(
			ConfigStore.getProperties());

		boolean useJeansTrayIcon = config.getBoolean(
			"useThirdPartyTrayicon", true);
		if (firstRun) {
			ConfigStore.setString(
				"useThirdPartyTrayicon", "" + useJeansTrayIcon);
			firstRun = false;
		}
		// On the Windows NT family, BalloonTrayIcon is used when the setting is true (the default)
		// or the Java version starts with 1.5. Otherwise SystemTrayIcon is used on Java 1.6 or
		// later where the tray is supported, comparing versions as strings, so 1.8.0 qualifies. If
		// neither fits, null is returned and the next call tries again.
		if (OsUtils.isWindowsNtFamily() && (useJeansTrayIcon
				|| OsUtils.getJavaVersion().startsWith("1.5"))) {
			trayIcon = BalloonTrayIcon.getInstance();
		} else if (OsUtils.getJavaVersion().compareTo("1.6") >= 0 &&
				SystemTrayIcon.isSupported()) {
			trayIcon = SystemTrayIcon.getInstance();
		}
		return trayIcon;

	}


	/**
	 * Replaces the cached handler; null makes the next getTrayIcon call choose again.
	 */
	public static void setTrayIcon(TrayIconHandler trayIcon) {
		TrayIconFactory.trayIcon = trayIcon;
	}
}
