package com.elviro.common.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import app.i18n.ResourceManager;

/**
 * A dialog showing one panel, titled with the panel's name. A settings panel
 * gets an OK button that saves its settings and closes the dialog. In normal
 * mode closing disposes the dialog; in standalone mode (a tool's own main)
 * closing it ends the program.
 */
public class PanelDialog extends JDialog {

	private boolean standalone = false;

	public PanelDialog(final JPanel panel) {
		super(JOptionPane.getRootFrame(), panel.getName());
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panel, BorderLayout.CENTER);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		if (panel instanceof SettingPanel) {
			JButton okButton = new JButton(ResourceManager.getDefaultString("ok"));
			JPanel bar = new JPanel(new FlowLayout());
			bar.add(okButton);
			getContentPane().add(bar, BorderLayout.SOUTH);
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					((SettingPanel) panel).saveSetting();
					dispose();
				}
			});
		}
		addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				if (standalone) {
					System.exit(0);
				}
			}
		});
	}

	public void setNormalMode(boolean normal) {
		standalone = !normal;
	}

	public void setStandaloneMode(boolean standaloneMode) {
		standalone = standaloneMode;
	}
}
