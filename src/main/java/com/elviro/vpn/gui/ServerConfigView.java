/*
 * Shows the VPN server's network settings in a form and stores them in ConfigStore. The
 * constructor lays out the rows with buildPanel and then fills them from ConfigStore through
 * initData. saveConfig checks the addresses and the NAT interface, shows a red message and stops
 * on the first failure, and otherwise writes every value back. While VpnSettings reports the
 * server started, it then calls RouteNatConfigurer.applyNatSettings. The backup and restore panel
 * sits below the form.
 */
package com.elviro.vpn.gui;

import java.awt.Color;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import widgets.IpAddressField;

import app.backup.BackupRestorePanel;
import app.i18n.ResourceManager;

import com.elviro.common.ui.ConfigPanelBase;
import com.elviro.vpn.common.ConfigStore;
import com.elviro.vpn.common.VpnSettings;

import vpn.route.RouteNatConfigurer;

/**
 * The server settings: virtual network, bridge, IP routing and NAT. Apply
 * saves them and, on a running server, applies the routing and NAT settings.
 * The backup and restore buttons sit below.
 */
public class ServerConfigView extends ConfigPanelBase {

	/**
	 * Created lazily by getInstance, so one panel is shared for the program's life.
	 */
	private static ServerConfigView instance = null;

	private IpAddressField addressField = new IpAddressField();
	private IpAddressField netmaskField = new IpAddressField();
	private JCheckBox bridgeBox = new JCheckBox(ResourceManager.getBundleString("vpn", "useBridge"));
	private IpAddressField bridgeAddressField = new IpAddressField();
	private JCheckBox routerBox = new JCheckBox(ResourceManager.getBundleString("vpn", "enableIPRouter"));
	private JCheckBox natBox = new JCheckBox(ResourceManager.getBundleString("vpn", "enableNAT"));
	private JTextField natInterfaceField = new JTextField();
	private JLabel messageLabel = new JLabel(" ");

	/**
	 * Synchronized so that two first calls made at once cannot build two panels.
	 */
	public static synchronized ServerConfigView getInstance() {
		if (instance == null) {
			instance = new ServerConfigView();
		}
		return instance;
	}

	/**
	 * Private, so getInstance is the only way to get a panel; the fields are placed first and then
	 * loaded with stored values.
	 */
	private ServerConfigView() {
		buildPanel();
		initData();
	}

	@Override
	public void buildPanel() {
		// The base class call comes first; every row below adds to the base class's contentPanel
		// through its shared constraints.
		super.buildPanel();
		row(ResourceManager.getBundleString("vpn", "virtualAddress"), addressField);
		row(ResourceManager.getDefaultString("netmask"), netmaskField);
		row(bridgeBox, bridgeAddressField);
		// The router box takes an empty label in column 1 so that it fills a full row and gridy
		// still advances.
		row(routerBox, new JLabel());
		row(natBox, natInterfaceField);
		// The message label and the backup panel span both columns, and gridwidth goes back to 1
		// afterwards so later additions again take one cell.
		constraints.gridx = 0;
		constraints.gridwidth = 2;
		messageLabel.setForeground(Color.red);
		contentPanel.add(messageLabel, constraints);
		constraints.gridy++;
		contentPanel.add(BackupRestorePanel.getInstance(), constraints);
		constraints.gridwidth = 1;
	}

	private void row(String label, java.awt.Component field) {
		row(new JLabel(label), field);
	}

	/**
	 * Puts the label in column 0 and the field in column 1, then moves gridy down one; five rows
	 * starting at gridy n leave the message at n+5 and the backup panel at n+6.
	 */
	private void row(java.awt.Component label, java.awt.Component field) {
		constraints.gridx = 0;
		contentPanel.add(label, constraints);
		constraints.gridx = 1;
		contentPanel.add(field, constraints);
		constraints.gridy++;
	}

	@Override
	public void initData() {
		addressField.setAddress(ConfigStore.getStringOrDefault("localVirtualAddress", "192.168.137.1"));
		netmaskField.setAddress(ConfigStore.getStringOrDefault("virtualNetworkMask", "255.255.255.0"));
		bridgeBox.setSelected(ConfigStore.getBoolean("useBridge", false));
		bridgeAddressField.setAddress(ConfigStore.getStringOrDefault("bridgeAddress", ""));
		routerBox.setSelected(ConfigStore.getBoolean("enableIPRouter", false));
		natBox.setSelected(ConfigStore.getBoolean("enableNAT", false));
		natInterfaceField.setText(ConfigStore.getStringOrDefault("natInterface", ""));
	}

	@Override
	protected void saveConfig() {
		// The bridge address is checked only when the bridge is ticked; on any failure nothing is
		// stored and the message stays visible.
		if (!addressField.isValidAddress() || !netmaskField.isValidAddress()
				|| (bridgeBox.isSelected() && !bridgeAddressField.isValidAddress())) {
			messageLabel.setText(ResourceManager.getBundleString("vpn", "invalidAddress"));
			return;
		}
		// An interface made only of spaces counts as empty because of the trim.
		if (natBox.isSelected() && natInterfaceField.getText().trim().equals("")) {
			messageLabel.setText(ResourceManager.getBundleString("vpn", "setNATInterfaceFirst"));
			return;
		}
		// Resets the message to the single space it starts with.
		messageLabel.setText(" ");
		ConfigStore.setString("localVirtualAddress", addressField.getAddress());
		ConfigStore.setString("virtualNetworkMask", netmaskField.getAddress());
		ConfigStore.setBoolean("useBridge", bridgeBox.isSelected());
		// The bridge address is stored even when the bridge is off, so it is kept for later.
		ConfigStore.setString("bridgeAddress", bridgeAddressField.getAddress());
		ConfigStore.setBoolean("enableIPRouter", routerBox.isSelected());
		ConfigStore.setBoolean("enableNAT", natBox.isSelected());
		ConfigStore.setString("natInterface", natInterfaceField.getText().trim());
		// When the server is stopped, only the stored values change.
		if (VpnSettings.getInstance().isStarted()) {
			RouteNatConfigurer.applyNatSettings();
		}
		// Reached only on the path where every check passed and all values were stored.
		afterSave();
	}
}
