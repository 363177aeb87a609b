/*
 * Builds a form for editing one SOCKS proxy entry: an IP address field, a port field, a version
 * selector, a user name field and a password field, each paired with a label. The constructor runs
 * initialize and then createComponents. createComponents fills in default values and places the
 * components on the inherited contentPanel in three grid rows, by moving the inherited constraints
 * cell by cell.
 */
package admin.config.panel;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import widgets.IpAddressField;
import ui.NumberField;

/**
 * <p/>
 * A panel to edit a single socks proxy entry .
 * </p>
 */
public class ProxyEntryPanel extends AbstractConfigPanel {

	protected JLabel ipLabel = null;

	protected IpAddressField ipField = null;

	protected JLabel portLabel = null;

	protected NumberField portField = null;

	protected JLabel versionLabel = null;

	protected JComboBox versionBox = null;

	protected JLabel userLabel = null;

	protected JTextField userField = null;

	protected JLabel passwordLabel = null;

	protected JPasswordField passwordField = null;

	/**
	 * constructor
	 */
	public ProxyEntryPanel() {
		// If either step throws, the stack trace is printed and the panel keeps whatever
		// components were built before the failure.
		try {
			initialize();
			createComponents();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * initialze all attribute of this class .
	 */
	@Override
	void initialize() throws Exception {
	}

	/**
	 * create gui components
	 */
	@Override
	public void createComponents() {
		super.createComponents();
		JLabel label = new JLabel("IP");
		ipField = new IpAddressField();
		ipField.setAddress("127.0.0.1");
		portLabel = new JLabel("Port");
		portField = new NumberField(false, 65535L);
		// 1080 is the standard SOCKS port, and it matches the default the settings panel uses for
		// new rows.
		portField.setText("1080");
		versionLabel = new JLabel("Version");
		// A JComboBox selects its first item, so a new entry shows version 4 until the user
		// changes it.
		String[] versions = new String[] { "Version(4)", "Version(5)" };
		versionBox = new JComboBox(versions);
		userLabel = new JLabel("User");
		userField = new JTextField();
		userField.setText("user");

		passwordLabel = new JLabel("Password");
		passwordField = new JPasswordField();

		// Cells are placed by advancing gridx on the shared constraints, starting from whatever
		// position the superclass left. The first row holds the IP label, the IP field, the Port
		// label and the port field.
		contentPanel.add(label, constraints);
		constraints.gridx++;
		contentPanel.add(ipField, constraints);
		constraints.gridx++;
		contentPanel.add(portLabel, constraints);
		constraints.gridx++;
		contentPanel.add(portField, constraints);
		// Resetting gridx to 0 and advancing gridy starts a new row. The version row holds only
		// two cells.
		constraints.gridx = 0;
		constraints.gridy++;
		contentPanel.add(versionLabel, constraints);
		constraints.gridx++;
		contentPanel.add(versionBox, constraints);
		constraints.gridx = 0;
		constraints.gridy++;
		// The third row follows the same four-cell pattern as the first: user label, user field,
		// password label, password field.
		contentPanel.add(userLabel, constraints);
		constraints.gridx++;
		contentPanel.add(userField, constraints);
		constraints.gridx++;
		contentPanel.add(passwordLabel, constraints);
		constraints.gridx++;
		contentPanel.add(passwordField, constraints);
	}

	/**
	 * load setting of UI from configStore
	 */
	@Override
	public void loadSettings() {

	}

	/**
	 * save setting of UI from configStore
	 */
	@Override
	public void saveSettings() {

	}

	/**
	 * getHost
	 */
	public String getHost() {
		return null;
	}
}
