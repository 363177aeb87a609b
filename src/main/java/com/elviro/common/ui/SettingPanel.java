package com.elviro.common.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A settings form with two buttons at {@link #buttonPosition}: the primary
 * button calls {@link #importSetting()}, the secondary
 * {@link #exportSetting()}; {@link PanelDialog} calls {@link #saveSetting()}
 * on OK.
 */
public class SettingPanel extends FormPanel {

	protected String buttonPosition = BorderLayout.SOUTH;
	protected JButton primaryButton = new JButton();
	protected JButton secondaryButton = new JButton();

	@Override
	public void buildPanel() {
		super.buildPanel();
		JPanel buttonBar = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 5));
		buttonBar.add(primaryButton);
		buttonBar.add(secondaryButton);
		add(buttonBar, buttonPosition);
		primaryButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				importSetting();
			}
		});
		secondaryButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exportSetting();
			}
		});
	}

	protected void importSetting() {
	}

	protected void exportSetting() {
	}

	protected void saveSetting() {
	}
}
