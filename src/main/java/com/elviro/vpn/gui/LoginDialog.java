package com.elviro.vpn.gui;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import app.i18n.ResourceManager;

import com.elviro.common.CommonUtils;
import com.elviro.common.ui.PanelDialog;
import com.elviro.vpn.common.ConfigStore;
import com.elviro.vpn.common.EventDispatcher;
import com.elviro.vpn.common.VpnController;
import com.elviro.vpn.common.VpnSettings;
import com.elviro.vpn.common.type.PeerInfo;

import events.VpnEvent;
import events.VpnEventListener;

/**
 * The client's login dialog: server host and port, user name and password go
 * into the settings and the local peer, then the VPN engine starts and logs
 * in. The server's answer shows in the dialog. The register button opens the
 * online registration.
 */
public class LoginDialog extends JDialog implements VpnEventListener {

	private static LoginDialog instance = null;

	private JTextField hostField = new JTextField(ConfigStore.getStringOrDefault("remoteHost", ""), 16);
	private JTextField portField = new JTextField(ConfigStore.getStringOrDefault("remotePort", "25000"), 6);
	private JTextField userNameField = new JTextField(ConfigStore.getStringOrDefault("userName", ""), 16);
	private JPasswordField passwordField = new JPasswordField(16);
	private JButton loginButton = new JButton(ResourceManager.getBundleString("vpn", "login"));
	private JButton registerButton = new JButton(ResourceManager.getBundleString("vpn", "registerNewVPNAccount"));
	private JLabel messageLabel = new JLabel(" ");
	private PanelDialog registerDialog = null;

	/** the answer to the last login: 0 none yet, 1 logged in, -1 refused */
	private volatile int answer = 0;

	/**
	 * Only the first call's owner is used; later owners are ignored.
	 */
	public static synchronized LoginDialog getDialog(Frame owner) {
		if (instance == null) {
			instance = new LoginDialog(owner);
		}
		return instance;
	}

	private LoginDialog(Frame owner) {
		super(owner, ResourceManager.getBundleString("vpn", "login"));
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(3, 10, 3, 10);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridy = 0;
		row(panel, c, ResourceManager.getBundleString("vpn", "vpnServerHost"), hostField);
		row(panel, c, ResourceManager.getBundleString("vpn", "serverPort"), portField);
		row(panel, c, ResourceManager.getDefaultString("userName"), userNameField);
		row(panel, c, ResourceManager.getDefaultString("password"), passwordField);
		c.gridx = 0;
		c.gridwidth = 2;
		c.gridy++;
		messageLabel.setForeground(Color.red);
		panel.add(messageLabel, c);
		c.gridy++;
		JPanel buttons = new JPanel();
		buttons.add(loginButton);
		buttons.add(registerButton);
		panel.add(buttons, c);
		setContentPane(panel);
		pack();
		CommonUtils.centerOnScreen(this);

		loginButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Off the event thread, since login() waits up to 15 s for the answer.
				new Thread("login") {
					public void run() {
						login();
					}
				}.start();
			}
		});
		registerButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openRegisterPanel();
			}
		});
		// Registered once, since the dialog is a single instance.
		EventDispatcher.getInstance().addListener(this);
	}

	private static void row(JPanel panel, GridBagConstraints c, String label, JTextField field) {
		c.gridx = 0;
		panel.add(new JLabel(label), c);
		c.gridx = 1;
		panel.add(field, c);
		c.gridy++;
	}

	public JTextField getUserNameField() {
		return userNameField;
	}

	public JTextField getPasswordField() {
		return passwordField;
	}

	public PanelDialog getRegisterPanel() {
		return registerDialog;
	}

	/** stores the server address and restarts the engine on it */
	private void connectToServer() {
		ConfigStore.setString("remoteHost", hostField.getText().trim());
		// Stored as text; startClient reads it back with getInt and default 25000.
		ConfigStore.setString("remotePort", portField.getText().trim());
		// start() does nothing while running, so the engine must stop first for the new server
		// settings to apply.
		if (VpnController.getInstance().isRunning()) {
			VpnController.getInstance().stop();
		}
		VpnController.getInstance().start();
	}

	/**
	 * Logs in with the dialog's fields and waits up to 15 s for the server's
	 * answer.
	 *
	 * @return whether the server accepted the login
	 */
	public boolean login() {
		String userName = userNameField.getText().trim();
		if (userName.length() == 0) {
			showMessage(ResourceManager.getDefaultString("inputUserName"));
			return false;
		}
		ConfigStore.setString("userName", userName);
		PeerInfo local = PeerInfo.getLocalInfo();
		local.setUserName(userName);
		local.setPassword(new String(passwordField.getPassword()));
		// Reset before the restart, so an answer from an earlier login is not taken for this one.
		answer = 0;
		showMessage(" ");
		connectToServer();
		// 150 waits of 100 ms make the 15 s limit.
		for (int i = 0; i < 150 && answer == 0; i++) {
			CommonUtils.sleepMillis(100);
		}
		if (answer == 0) {
			showMessage(ResourceManager.getBundleString("vpn", "loginTimeout"));
		}
		return answer == 1;
	}

	private void openRegisterPanel() {
		// Empty credentials make the restarted client connect without sending a login.
		PeerInfo.getLocalInfo().setUserName("");
		PeerInfo.getLocalInfo().setPassword("");
		connectToServer();
		RegisterPanel panel = RegisterPanel.getInstance();
		panel.refreshServerHost();
		if (registerDialog == null) {
			registerDialog = new PanelDialog(panel);
			registerDialog.setNormalMode(true);
			registerDialog.setSize(560, 460);
		}
		CommonUtils.centerOnScreen(registerDialog);
		registerDialog.setVisible(true);
	}

	private void showMessage(final String text) {
		// Runs on the event thread, since callers include the login and event threads.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				messageLabel.setText(text);
				pack();
			}
		});
	}

	public void onEvent(VpnEvent event) {
		// Only type 1 events on a client count as login answers.
		if (event.getType() != 1 || !VpnSettings.getInstance().isClient()) {
			return;
		}
		// Code 10 with result -1 is a refusal; the server's message is shown.
		if (event.getCode() == 10 && event.getResult() == -1) {
			answer = -1;
			showMessage(event.getMessage());
		} else if (event.getCode() == 1) {
			answer = 1;
			showMessage(ResourceManager.getBundleString("vpn", "loginOk"));
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setVisible(false);
				}
			});
		}
	}
}
