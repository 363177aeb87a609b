/*
 * Base for read-only message panes: a non-editable text pane in a scroll pane fills the panel, and
 * four foreground colour styles are ready for subclasses, which decide how appendMessage writes
 * text; a null icon is ignored by insertImage.
 */
package com.elviro.common.ui;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.apache.log4j.Logger;

import app.log.LogConfig;

/**
 * A scrolling message pane with coloured text styles; subclasses decide how a
 * message is appended.
 */
public abstract class MessagePane extends JPanel {

	/**
	 * getClass() gives the runtime subclass, so the logger is requested for that subclass and not
	 * for MessagePane.
	 */
	protected Logger logger = LogConfig.getLogger(getClass());
	protected JTextPane textPane = new JTextPane();
	protected SimpleAttributeSet redStyle = style(Color.red);
	protected SimpleAttributeSet blackStyle = style(Color.black);
	protected SimpleAttributeSet greenStyle = style(new Color(0, 128, 0));
	protected SimpleAttributeSet whiteStyle = style(Color.white);

	public MessagePane() {
		setLayout(new BorderLayout());
		textPane.setEditable(false);
		add(new JScrollPane(textPane), BorderLayout.CENTER);
	}

	private static SimpleAttributeSet style(Color c) {
		SimpleAttributeSet s = new SimpleAttributeSet();
		StyleConstants.setForeground(s, c);
		return s;
	}

	public abstract void appendMessage(String text, String color);

	public void insertImage(Icon icon) {
		if (icon != null) {
			textPane.insertIcon(icon);
		}
	}
}
