package com.elviro.common.ui.viewer;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JFrame;

import org.apache.log4j.Logger;

import app.log.LogConfig;
import browser.HtmlBrowserPanel;

/**
 * Shows a help page in a window holding the program's HTML browser panel.
 */
public class HelpViewer implements UrlViewer {

	private static Logger logger = LogConfig.getLogger(HelpViewer.class);

	private JFrame window = null;

	private HtmlBrowserPanel browser = null;

	/** shows a page given by a path relative to the program folder */
	public void showHtml(String page) {
		try {
			showUrl(new File(page).toURI().toURL());
		} catch (MalformedURLException e) {
			logger.error(e, e);
		}
	}

	public void showUrl(URL url) {
		if (window == null) {
			browser = new HtmlBrowserPanel(url);
			window = new JFrame(url.toString());
			window.setContentPane(browser);
			window.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			window.setSize(800, 600);
		}
		browser.openUrl(url);
		window.setVisible(true);
	}
}
