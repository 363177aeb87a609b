// Stand-in for a menu item of the Windows JNI tray icon library com.jeans.trayicon
// (Windows only, not on Maven Central).
package com.jeans.trayicon;

import java.awt.event.ActionListener;

public class TrayIconPopupSimpleItem {

	private String text;
	private boolean isDefault = false;
	private ActionListener listener = null;

	public TrayIconPopupSimpleItem(String text) {
		this.text = text;
	}

	public void addActionListener(ActionListener listener) {
		this.listener = listener;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}
}
