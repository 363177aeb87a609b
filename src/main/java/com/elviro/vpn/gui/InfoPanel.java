/*
 * Shows an HTML message in a read-only editor pane inside a lowered bevel border, normally through
 * the one shared instance from getInstance. Clicking a link opens a new HelpViewer, and on macOS
 * the constructor and each setMessage call pin the preferred size to 1024 by 30.
 */
package com.elviro.vpn.gui;

import com.elviro.common.OsUtils;
import com.elviro.common.ui.viewer.HelpViewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class InfoPanel extends JPanel {

	private JEditorPane messagePane = null;

	private static InfoPanel instance = null;
	
	/**
	 * Creates the shared panel on the first call and returns that same panel afterwards; the
	 * constructor is public, so other instances can still be made.
	 */
	public static InfoPanel getInstance() {

		if (instance == null) {
			instance = new InfoPanel();

		}
		return instance;
	}

	public InfoPanel() {

		messagePane = new JEditorPane("text/html", "");

		this.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		setLayout(new BorderLayout());
		add(messagePane, BorderLayout.CENTER);

		// by default it is editable
		messagePane.setEditable(false);
		// which will cause hyperlinks to not be clickable..

		// respond to hyperlink clicks
		messagePane.addHyperlinkListener(new HyperlinkListener() {

			public void hyperlinkUpdate(HyperlinkEvent event) {
				if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {

					HelpViewer h = new HelpViewer();

					URL url = event.getURL();
					// A link whose href cannot be turned into a URL arrives with a null URL, so
					// its raw description text is shown as HTML instead.
					if (url == null && event.getDescription() != null) {
						h.showHtml(event.getDescription());
					} else {
						h.showUrl(url);
					}

				}
			}
		});

		if (OsUtils.isMacOs()) {
			setPreferredSize(new Dimension(1024, 30));
		}

	}

	public void setMessage(String msg) {
		messagePane.setText(msg);
		
		if (OsUtils.isMacOs()) {
			setPreferredSize(new Dimension(1024, 30));
		}
	}

	public void setMessage(String msg, Color back) {
		messagePane.setText(msg);
		messagePane.setBackground(back);
		if (OsUtils.isMacOs()) {
			setPreferredSize(new Dimension(1024, 30));
		}
	}
	

}
