/*
 * Swing form for editing the PPTP server settings held by VpnServerManager: the client address
 * range, the 40-bit and 128-bit MPPE options and two offered DNS servers. The constructor lays out
 * the rows, names the panel and then fills the fields from the current settings. saveConfig writes
 * the fields back into the same settings object, persists it and asks the manager to re-check
 * active servers.
 */
package vpn.ppp;

import app.i18n.ResourceManager;

import com.elviro.common.ui.ConfigPanelBase;

import java.awt.GridBagConstraints;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import app.vpnconfig.PptpConfig;
import app.vpnconfig.VpnServerManager;

import widgets.IpAddressField;

public class PptpConfigPanel extends ConfigPanelBase {

	private IpAddressField startAddressField = new IpAddressField();

	private IpAddressField endAddressField = new IpAddressField();

	private IpAddressField dns1Field = new IpAddressField();

	private IpAddressField dns2Field = new IpAddressField();

	private JCheckBox encrypt128Box = new JCheckBox();

	private JCheckBox encrypt40Box = new JCheckBox();

	public PptpConfigPanel() {
		buildPanel();
		this.setName("PPTP" + ResourceManager.getSpacer()
				+ ResourceManager.getDefaultString("config"));
		initData();
	}

	@Override
	public void buildPanel() {
		super.buildPanel();

		// Each of the six rows puts a label in column 0 and its editor in column 1, then resets
		// gridx and moves to the next gridy. The last row does not advance, because nothing
		// follows it.
		constraints.fill = GridBagConstraints.BOTH;
		contentPanel.add(new JLabel(ResourceManager.getBundleString("vpn",
				"startAddress")), constraints);
		constraints.gridx++;
		contentPanel.add(startAddressField, constraints);
		constraints.gridx = 0;
		constraints.gridy++;

		contentPanel.add(
				new JLabel(ResourceManager.getBundleString("vpn", "endAddress")),
				constraints);
		constraints.gridx++;
		contentPanel.add(endAddressField, constraints);
		constraints.gridx = 0;
		constraints.gridy++;

		contentPanel.add(
				new JLabel("40-bit" + ResourceManager.getSpacer()
						+ ResourceManager.getDefaultString("encryption")),
				constraints);
		constraints.gridx++;
		contentPanel.add(encrypt40Box, constraints);
		constraints.gridx = 0;
		constraints.gridy++;

		contentPanel.add(
				new JLabel("128-bit" + ResourceManager.getSpacer()
						+ ResourceManager.getDefaultString("encryption")),
				constraints);
		constraints.gridx++;
		contentPanel.add(encrypt128Box, constraints);
		constraints.gridx = 0;
		constraints.gridy++;

		contentPanel.add(new JLabel(ResourceManager.getDefaultString("first")
				+ ResourceManager.getSpacer() + "DNS"), constraints);
		constraints.gridx++;
		contentPanel.add(dns1Field, constraints);
		constraints.gridx = 0;
		constraints.gridy++;

		contentPanel.add(new JLabel(ResourceManager.getDefaultString("second2")
				+ ResourceManager.getSpacer() + "DNS"), constraints);
		constraints.gridx++;
		contentPanel.add(dns2Field, constraints);
	}

	@Override
	public void initData() {
		PptpConfig pc = VpnServerManager.getInstance().getSettings();

		// Only the first two entries are used, as the start and end of the range. With fewer than
		// two stored, both fields fall back to the fixed default range.
		List ranges = pc.getDestAddressRanges();
		if (ranges.size() >= 2) {
			startAddressField.setAddress((String) ranges.get(0));
			endAddressField.setAddress((String) ranges.get(1));
		} else {
			startAddressField.setAddress("192.168.240.200");
			endAddressField.setAddress("192.168.240.254");
		}

		// A box is ticked only when the stored key-size flag is exactly 1; any other value leaves
		// it unticked.
		encrypt128Box.setSelected(pc.getMppeKeySize128() == 1);
		encrypt40Box.setSelected(pc.getMppeKeySize40() == 1);
		// The list variable is reused for the DNS servers. A missing entry leaves that field as it
		// was.
		ranges = pc.getDnsServers();
		if (ranges.size() >= 1) {
			dns1Field.setAddress((String) ranges.get(0));
		}
		if (ranges.size() >= 2) {
			dns2Field.setAddress((String) ranges.get(1));
		}

	}

	@Override
	protected void saveConfig() {
		VpnServerManager vsm = VpnServerManager.getInstance();
		PptpConfig pc = vsm.getSettings();
		// The list returned by the settings is cleared and refilled in place, so any entries past
		// the second are dropped before it is put back under its key.
		List ranges = pc.getDestAddressRanges();
		ranges.clear();
		ranges.add(startAddressField.getAddress());
		ranges.add(endAddressField.getAddress());
		pc.putProperty("IPv4.DestAddressRanges", ranges);

		pc.putProperty("PPP.MPPEKeySize128", this.encrypt128Box
				.isSelected() ? 1 : 0);
		pc
				.putProperty("PPP.MPPEKeySize40",
						this.encrypt40Box.isSelected() ? 1 : 0);

		// Both DNS entries are always written, even when a field is blank.
		ranges = pc.getDnsServers();
		ranges.clear();
		ranges.add(dns1Field.getAddress());
		ranges.add(dns2Field.getAddress());
		pc.putProperty("DNS.OfferedServerAddresses", ranges);

		// The settings are persisted first, then the active servers are checked, and the base
		// class after-save step runs last.
		vsm.savePlist();
		vsm.checkActiveServers();
		afterSave();
	}
}
