/*
 * Collects the fields for a new account, checks them locally, sends them as a Properties request
 * and then waits for the result, which arrives as VPN events. Submitting runs on a worker thread:
 * doRegister validates, disables submit, copies the credentials into the login dialog and polls
 * the connection mode for about ten seconds. onEvent, called through EventDispatcher, either sets
 * serverRejected or reports success and closes the panel. The constraints, contentPanel,
 * submitButton and logger fields come from BasePanel.
 */
package com.elviro.vpn.gui;

import app.i18n.ResourceManager;

import app.log.LogConfig;

import com.elviro.common.CommonUtils;
import com.elviro.common.ui.BasePanel;
import com.elviro.common.ui.DocumentFactory;
import com.elviro.common.ui.WaitGlassPane;
import com.elviro.vpn.common.VpnController;
import com.elviro.vpn.common.ControlProtocol;
import com.elviro.vpn.common.EventDispatcher;
import com.elviro.vpn.common.VpnSettings;
import com.elviro.vpn.common.type.PeerInfo;

import java.awt.Font;
import java.awt.Frame;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import events.VpnEvent;
import events.VpnEventListener;

public class RegisterPanel extends BasePanel implements VpnEventListener {

	private JLabel hostLabel = new JLabel(ResourceManager.getBundleString(
			"vpn", "vpnServerHost"));
	private JTextField hostField = new JTextField();

	private JTextArea warningArea = new JTextArea(2, 50);
	private JLabel userNameLabel = new JLabel(ResourceManager
			.getDefaultString("userName")
			+ "(*)");
	private JTextField userNameField = new JTextField();
	private JLabel passwordLabel = new JLabel(ResourceManager
			.getDefaultString("password")
			+ "(*)");
	private JPasswordField passwordField = new JPasswordField();

	private JLabel confirmPasswordLabel = new JLabel(ResourceManager
			.getDefaultString("confirmPassword")
			+ "(*)");
	private JPasswordField confirmPasswordField = new JPasswordField();

	private JLabel fullNameLabel = new JLabel(ResourceManager
			.getDefaultString("fullName")
			+ "(*)");
	private JTextField fullNameField = new JTextField();

	private JLabel emailLabel = new JLabel(ResourceManager
			.getDefaultString("email")
			+ "(*)");
	private JTextField emailField = new JTextField();

	private JLabel addressLabel = new JLabel(ResourceManager
			.getDefaultString("address")
			+ "(*)");
	private JTextField addressField = new JTextField();

	private static RegisterPanel instance = null;

	/**
	 * Set by onEvent when the server rejects the request; waitForRegisterResult checks it on each
	 * pass so it can stop waiting early.
	 */
	private boolean serverRejected = false;

	/**
	 * Every call, not only the first, adds the panel to EventDispatcher; onClose and a successful
	 * registration event remove it again.
	 */
	public static RegisterPanel getInstance() {

		if (instance == null) {
			instance = new RegisterPanel();
		}
		EventDispatcher.getInstance().addListener(instance);
		return instance;
	}

	private RegisterPanel() {

		setName(ResourceManager.getBundleString("vpn", "registerNewVPNAccount"));
		logger = LogConfig.getLogger(RegisterPanel.class);
		buildPanel();
	}

	public void refreshServerHost() {

		PeerInfo localInfo = PeerInfo.getLocalInfo();
		hostField.setText(localInfo.getDnsName());

	}

	@Override
	public void buildPanel() {

		// The base class prepares contentPanel and constraints; each row is a label in column 0
		// and its field in column 1, with gridy moving down one row per pair.
		super.buildPanel();

		Font f = new Font("", Font.PLAIN, 20);
		hostLabel.setFont(f);
		contentPanel.add(hostLabel, constraints);
		constraints.gridx++;
		hostField.setFont(f);
		contentPanel.add(hostField, constraints);
		hostField.setEditable(false);

		constraints.gridx = 0;
		constraints.gridy++;
		// The warning spans both columns, so gridwidth is set to 2 for it and put back to 1 for
		// the rows after it.
		constraints.gridwidth = 2;

		warningArea.setLineWrap(true);
		warningArea.setWrapStyleWord(true);
		warningArea.setText(ResourceManager.getBundleString("vpn",
				"onlineregisterWarning"));
		contentPanel.add(warningArea, constraints);

		constraints.gridy++;
		constraints.gridwidth = 1;

		contentPanel.add(userNameLabel, constraints);
		constraints.gridx++;
		// The user name document gets a limit of 16 and the extra characters underscore and
		// hyphen; the email document below uses 32 and adds dot and at-sign.
		userNameField.setDocument(DocumentFactory.createAllowedCharsDocument(16,
				"_-", false));
		contentPanel.add(userNameField, constraints);

		constraints.gridx = 0;
		constraints.gridy++;
		contentPanel.add(passwordLabel, constraints);
		constraints.gridx++;
		contentPanel.add(passwordField, constraints);

		constraints.gridx = 0;
		constraints.gridy++;
		contentPanel.add(confirmPasswordLabel, constraints);
		constraints.gridx++;
		contentPanel.add(confirmPasswordField, constraints);

		constraints.gridx = 0;
		constraints.gridy++;
		contentPanel.add(fullNameLabel, constraints);
		constraints.gridx++;
		fullNameField.setDocument(DocumentFactory.createExcludingDocument(100,
				",=", true));
		contentPanel.add(fullNameField, constraints);

		constraints.gridx = 0;
		constraints.gridy++;
		contentPanel.add(emailLabel, constraints);
		constraints.gridx++;
		emailField.setDocument(DocumentFactory.createAllowedCharsDocument(32,
				"_-.@", false));
		contentPanel.add(emailField, constraints);

		constraints.gridx = 0;
		constraints.gridy++;
		contentPanel.add(addressLabel, constraints);
		constraints.gridx++;
		addressField.setDocument(DocumentFactory.createExcludingDocument(200,
				",=", true));
		contentPanel.add(addressField, constraints);

	}

	@Override
	protected void onSubmit() {

		// Runs on its own thread because waitForRegisterResult can sleep for about ten seconds,
		// which would freeze the window on the Swing event thread; the wait pane goes on the
		// dialog that holds this panel.
		new Thread(new Runnable() {

			public void run() {
				String title = ResourceManager.getBundleString("vpn",
						"registerNewVPNAccount");
				WaitGlassPane gp = WaitGlassPane.create(title + "...");
				CommonUtils.getAncestorDialog(instance).setGlassPane(gp);

				gp.startWaiting();

				doRegister();
				WaitGlassPane.create(title + "...").stopWaiting();

			}

		}).start();

	}

	/**
	 * Stops at the first failing check with an error dialog and sends nothing. Values are trimmed
	 * first, so a user name of "  ab " counts as 2 characters and fails the minimum of 3.
	 */
	protected void doRegister() {

		String userName = userNameField.getText().trim();
		// The password sent is the confirm field's text; it must be non-empty and equal the first
		// password field, both trimmed.
		String password = confirmPasswordField.getText().trim();
		String email = emailField.getText().trim();
		String fullName = fullNameField.getText().trim();

		if (userName.equals("") || userName.length() < 3) {
			JOptionPane.showMessageDialog(MainFrame.frame,
					ResourceManager.getDefaultString("inputUserName"),
					ResourceManager.getDefaultString("error"),
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (password.equals("")
				|| !password.equals(passwordField.getText().trim())) {
			JOptionPane.showMessageDialog(MainFrame.frame,
					ResourceManager.getDefaultString("inputPassword"),
					ResourceManager.getDefaultString("error"),
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		// The at-sign needs at least two characters before it: "ab@x" gives index 2 and passes,
		// "a@x" gives 1 and fails, and no at-sign gives -1 and fails.
		if (email.equals("") || email.indexOf("@") < 2) {
			JOptionPane.showMessageDialog(MainFrame.frame,
					ResourceManager.getDefaultString("inputEmail"),
					ResourceManager.getDefaultString("error"),
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (fullName.equals("") || fullName.length() < 2) {
			JOptionPane.showMessageDialog(MainFrame.frame,
					ResourceManager.getDefaultString("inputFullName"),
					ResourceManager.getDefaultString("error"),
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		String address = addressField.getText().trim();

		if (address.equals("") || address.length() < 3) {
			JOptionPane.showMessageDialog(MainFrame.frame,
					ResourceManager.getDefaultString("inputAddress"),
					ResourceManager.getDefaultString("error"),
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		String fullInfo = userName + "  " + email + " " + fullName + " "
				+ address;

		// If the lowercased combined text contains a blocked word anywhere after its first
		// character, the whole process exits with status -1.
		if (fullInfo.toLowerCase().indexOf("fuck") > 0) {

			logger.fatal("Detect fuck. System exit now.");
			System.exit(-1);
		}

		Properties prop = new Properties();
		prop.put("username", userName);
		prop.put("password", password);
		prop.put("email", email);
		prop.put("fullname", fullName);
		prop.put("address", address);

		// Disabling submit blocks a second request while this one is pending; a rejection, a
		// timeout or onClose turn it back on.
		this.submitButton.setEnabled(false);
		ControlProtocol.sendCreateAccountRequest(prop);
		LoginDialog.getDialog((Frame) null).getUserNameField().setText(userName);
		LoginDialog.getDialog((Frame) null).getPasswordField().setText(password);
		waitForRegisterResult();

	}

	/**
	 * Polls at most 20 times with a 500 ms sleep, about ten seconds in all. A rejection seen at
	 * the top of a pass ends the wait at once; otherwise a connection mode other than 5 after the
	 * sleep counts as success. If all 20 passes see mode 5, a timeout error is shown and submit is
	 * re-enabled.
	 */
	private boolean waitForRegisterResult() {

		boolean result = false;
		int timeout = 20;

		for (int i = 0; i < timeout; i++) {

			try {

				if (serverRejected) {
					submitButton.setEnabled(true);
					return false;
				}

				Thread.sleep(500);

			} catch (InterruptedException e) {

			}

			// 5 = still connecting
			if (VpnSettings.getInstance().getConnectionMode() != 5) {
				result = true;
				break;
			}

		}

		if (!result) {
			submitButton.setEnabled(true);
			JOptionPane.showMessageDialog(MainFrame.frame,
					ResourceManager.getBundleString("vpn", "registerTimeout"),
					ResourceManager.getDefaultString("error"),
					JOptionPane.ERROR_MESSAGE);
			return false;
		} else {
			return true;
		}
	}

	@Override
	protected void onClose() {

		// Re-enables submit and closes through the base class, then stops the VPN controller,
		// resets the connection mode to 0 and unregisters this listener.
		this.submitButton.setEnabled(true);
		super.onClose();
		VpnController.getInstance().stop();
		VpnSettings.getInstance().setConnectionMode(0);
		EventDispatcher.getInstance().removeListener(this);

	}

	/**
	 * Only type 1 events matter. Code 12 carries the outcome: result -1 is a rejection and shows
	 * the server's message, and any other result is success. Code 10 with result -1 is also
	 * treated as a rejection, but without a dialog.
	 */
	public void onEvent(VpnEvent message) {

		if (message.getType() != 1) {
			return;
		}

		if (message.getCode() == 12) {

			if (message.getResult() == -1) {
				serverRejected = true;
				this.submitButton.setEnabled(true);
				JOptionPane
						.showMessageDialog(
								MainFrame.frame,
								message.getMessage(),
								ResourceManager.getDefaultString("error"),
								JOptionPane.ERROR_MESSAGE);

			} else {

				// Resetting the mode to 0 also lets a waiting waitForRegisterResult see a mode
				// other than 5 and finish. onClose repeats the listener removal, and the register
				// panel held by the login dialog is then hidden.
				VpnSettings.getInstance().setConnectionMode(0);
				JOptionPane
						.showMessageDialog(
								MainFrame.frame,
								ResourceManager
										.getBundleString("vpn",
												"createAccountSuccessfullyClient"),
								ResourceManager.getDefaultString("message"),
								JOptionPane.INFORMATION_MESSAGE);
				EventDispatcher.getInstance().removeListener(this);
				this.onClose();
				LoginDialog.getDialog((Frame) null).getRegisterPanel()
						.setVisible(false);
			}
		} else if (message.getCode() == 10 && message.getResult() == -1) {
			serverRejected = true;
			this.submitButton.setEnabled(true);
		}
	}
}
