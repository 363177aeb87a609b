/*
 * A borderless 320×120 window that shows a centred "Loading..." label with an etched border.
 */
package ui;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

/**
 * Window shown while a program loads.
 */
public class SplashWindow extends JWindow {

	public SplashWindow() {
		JLabel label = new JLabel("Loading...", SwingConstants.CENTER);
		label.setBorder(BorderFactory.createEtchedBorder());
		getContentPane().add(label);
		setSize(new Dimension(320, 120));
	}

}
