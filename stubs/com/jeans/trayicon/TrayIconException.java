// Stand-in for the exception of the Windows JNI tray icon library com.jeans.trayicon
// (Windows only, not on Maven Central).
package com.jeans.trayicon;

public class TrayIconException extends Exception {

	public TrayIconException(String message) {
		super(message);
	}
}
