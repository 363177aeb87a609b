package com.elviro.common.ui.viewer;

import java.awt.Desktop;
import java.net.URL;

import org.apache.log4j.Logger;

import app.log.LogConfig;

/**
 * Shows a page in the desktop's web browser.
 */
public class ExternalBrowserViewer implements UrlViewer {

	private static Logger logger = LogConfig.getLogger(ExternalBrowserViewer.class);

	@Override
	public void showUrl(URL url) {
		// Every failure, no desktop support included, is logged and never thrown.
		try {
			Desktop.getDesktop().browse(url.toURI());
		} catch (Exception e) {
			logger.error("Can't open " + url, e);
		}
	}

}
