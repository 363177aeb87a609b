// Stand-in for the popup menu of the Windows JNI tray icon library com.jeans.trayicon
// (Windows only, not on Maven Central): holds its items.
package com.jeans.trayicon;

import java.util.ArrayList;
import java.util.List;

public class TrayIconPopup {

	private List<TrayIconPopupSimpleItem> items = new ArrayList<TrayIconPopupSimpleItem>();

	public void addMenuItem(TrayIconPopupSimpleItem item) {
		items.add(item);
	}
}
