/*
 * Loads a fixed set of PNG icons from the classpath into the shared icon cache the first time one
 * is asked for, and on Windows or macOS sets the system look and feel with a locale-based default
 * font size.
 */
package com.elviro.vpn.gui;

import java.net.URL;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.UIManager;

import com.elviro.common.CommonUtils;
import com.elviro.common.OsUtils;
import com.elviro.common.ui.IconCache;

import org.apache.log4j.Logger;

import app.log.LogConfig;

/**
 * The images of the VPN screens (classpath /images/NAME.png, kept in the
 * icon cache) and their look and feel.
 */
public class ChatResources extends IconCache {
	private static final Logger log = LogConfig.getLogger(ChatResources.class);

	private static final String[] NAMES = { "logo", "windowsRDP", "remote32" };

	private static boolean loaded = false;

	public static synchronized void load() {
		if (!loaded) {
			// Set before the loop and guarded by the class lock, so load runs once and never
			// retries a missing image.
			loaded = true;
			for (String name : NAMES) {
				URL url = ChatResources.class.getResource("/images/" + name + ".png");
				// A missing resource is skipped, so getIcon returns null for that name.
				if (url != null) {
					put(name, new ImageIcon(url));
				}
			}
		}
	}

	public static ImageIcon getIcon(String name) {
		load();
		return get(name);
	}

	public static void initLookAndFeel() {
		if (OsUtils.isWindowsNtFamily() || OsUtils.isMacOs()) {
			try {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Exception e) {
				log.warn(e, e);
			}
			// Locales whose country is TW or HK get size 13, all others 12; other systems keep
			// their default fonts.
			if (Locale.getDefault().getCountry().equals("TW") || Locale.getDefault().getCountry().equals("HK")) {
				CommonUtils.setDefaultFontSize(13);
			} else {
				CommonUtils.setDefaultFontSize(12);
			}
		}
	}
}
