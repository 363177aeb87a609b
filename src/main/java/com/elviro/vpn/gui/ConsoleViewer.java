/*
 * Single shared tab with a read-only text area of console lines; appendLine may be called from any
 * thread, since it posts the append to the Swing event thread.
 */
package com.elviro.vpn.gui;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The console tab of the main window: the program's log and console lines.
 */
public class ConsoleViewer extends JPanel {

	private static ConsoleViewer instance = null;

	private JTextArea textArea = new JTextArea();

	public static synchronized ConsoleViewer getInstance() {
		if (instance == null) {
			instance = new ConsoleViewer();
		}
		return instance;
	}

	private ConsoleViewer() {
		setName("Console");
		setLayout(new BorderLayout());
		textArea.setEditable(false);
		add(new JScrollPane(textArea), BorderLayout.CENTER);
	}

	public void appendLine(final String line) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				textArea.append(line + "\n");
				// Moving the caret to the end of the document scrolls to the newest line.
				textArea.setCaretPosition(textArea.getDocument().getLength());
			}
		});
	}
}
