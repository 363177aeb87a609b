package com.elviro.common.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * A glass pane that greys out a window, shows a text and swallows the mouse
 * while a task runs. There is one shared pane; create() sets its text.
 */
public class WaitGlassPane extends JComponent {

	private static WaitGlassPane instance = null;

	private String text;

	public static synchronized WaitGlassPane create(String text) {
		if (instance == null) {
			instance = new WaitGlassPane();
		}
		instance.text = text;
		return instance;
	}

	private WaitGlassPane() {
		addMouseListener(new MouseAdapter() {
		});
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	protected void paintComponent(Graphics g) {
		g.setColor(new Color(255, 255, 255, 160));
		g.fillRect(0, 0, getWidth(), getHeight());
		if (text != null) {
			g.setColor(Color.black);
			g.drawString(text, 20, getHeight() / 2);
		}
	}

	public void startWaiting() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setVisible(true);
			}
		});
	}

	public void stopWaiting() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setVisible(false);
			}
		});
	}
}
