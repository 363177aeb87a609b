package com.elviro.common.ui;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * A window showing one panel, titled with the panel's name.
 */
public class PanelFrame extends JFrame {

	public PanelFrame(JPanel panel) {
		super(panel.getName());
		setContentPane(panel);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}
}
