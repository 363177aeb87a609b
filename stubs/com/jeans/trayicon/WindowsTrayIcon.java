// Stand-in for the Windows JNI tray icon library com.jeans.trayicon (TrayIcon12.dll), which
// exists for Windows only and is not on Maven Central. Only the members the tray code calls;
// it keeps its state in memory and shows nothing (on Linux the AWT SystemTray path is used).
package com.jeans.trayicon;

import java.awt.Image;
import java.awt.event.MouseListener;

public class WindowsTrayIcon {

	private boolean visible = false;
	private String toolTip = "";
	private TrayIconPopup popup = null;

	public static void initTrayIcon(String appName) {
	}

	public static void cleanUp() {
	}

	public WindowsTrayIcon(Image image, int width, int height) throws TrayIconException {
	}

	public void setPopup(TrayIconPopup popup) {
		this.popup = popup;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}

	public void addMouseListener(MouseListener listener) {
	}

	public void setToolTipText(String toolTip) {
		this.toolTip = toolTip;
	}

	public void showBalloon(String text, String title, int timeout, int flags) throws TrayIconException {
	}
}
