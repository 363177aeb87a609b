/*
 * A Swing panel with labelled host and port fields in a 2 by 2 grid; callers fill it with the
 * setters and read it back through the getters, which trim the text.
 */
package com.elviro.common;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import ui.NumberField;

/**
 * Panel editing an HTTP proxy's host and port.
 */
public class NotifyPayload extends JPanel {

	private JTextField hostField = new JTextField();

	private NumberField portField = new NumberField(false, 65535L);

	public NotifyPayload() {
		setLayout(new GridLayout(2, 2, 10, 3));
		add(new JLabel("Proxy host"));
		add(hostField);
		add(new JLabel("Proxy port"));
		add(portField);
	}

	public void setProxyHost(String host) {
		hostField.setText(host);
	}

	public String getProxyHost() {
		return hostField.getText().trim();
	}

	public void setProxyPort(int port) {
		portField.setText("" + port);
	}

	public int getProxyPort() {
		try {
			return Integer.parseInt(portField.getText().trim());
		} catch (NumberFormatException e) {
			// Empty or non-numeric text falls back to 80, so a blank port field reads as 80.
			return 80;
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Enabling the panel alone does not reach its child fields, so the state is passed down to
		// them.
		CommonUtils.setEnabledRecursive(this, enabled);
	}

}
