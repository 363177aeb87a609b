package com.elviro.common.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

import app.i18n.ResourceManager;

/**
 * A configuration form with an Apply button that calls {@link #saveConfig()};
 * a subclass calls {@link #afterSave()} once saved, which reloads the fields
 * from the saved settings.
 */
public class ConfigPanelBase extends FormPanel {

	protected JButton applyButton = new JButton(ResourceManager.getDefaultString("apply"));

	@Override
	public void buildPanel() {
		super.buildPanel();
		JPanel buttonBar = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 5));
		buttonBar.add(applyButton);
		add(buttonBar, BorderLayout.SOUTH);
		applyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveConfig();
			}
		});
	}

	protected void saveConfig() {
	}

	protected void afterSave() {
		initData();
	}
}
