/*
 * Single shared client settings tab with two check boxes: the constructor builds the form, adds
 * the boxes one grid row apart and loads their state from the config store; Apply writes both
 * flags back, then afterSave calls initData to reload them.
 */
package com.elviro.vpn.gui;

import javax.swing.JCheckBox;

import app.i18n.ResourceManager;

import com.elviro.common.ui.ConfigPanelBase;
import com.elviro.vpn.common.ConfigStore;

/**
 * The client's start-up settings: log in automatically, show the main window
 * after a failed automatic login.
 */
public class ClientConfigView extends ConfigPanelBase {

	private static ClientConfigView instance = null;

	private JCheckBox autoLoginBox = new JCheckBox(ResourceManager.getBundleString("vpn", "autoLogin"));
	private JCheckBox showOnFailureBox = new JCheckBox(ResourceManager.getBundleString("vpn", "showMainFrameWhenLoginFailed"));

	public static synchronized ClientConfigView getInstance() {
		if (instance == null) {
			instance = new ClientConfigView();
		}
		return instance;
	}

	private ClientConfigView() {
		buildPanel();
		contentPanel.add(autoLoginBox, constraints);
		constraints.gridy++;
		contentPanel.add(showOnFailureBox, constraints);
		initData();
	}

	@Override
	public void initData() {
		// With no stored value both boxes start cleared.
		autoLoginBox.setSelected(ConfigStore.getBoolean("autoLogin", false));
		showOnFailureBox.setSelected(ConfigStore.getBoolean("showMainFrameWhenLoginFailed", false));
	}

	@Override
	protected void saveConfig() {
		ConfigStore.setBoolean("autoLogin", autoLoginBox.isSelected());
		ConfigStore.setBoolean("showMainFrameWhenLoginFailed", showOnFailureBox.isSelected());
		// Reloading right after the write shows the values the store now holds.
		afterSave();
	}
}
