/*
 * Shows a host field and a Connect button. Pressing the button writes an RDP file for that address
 * under the rdp folder, then on Windows opens the file with mstsc.
 */
package app.remote;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

import app.i18n.ResourceManager;
import app.log.LogConfig;

import com.elviro.common.OsUtils;

/**
 * Windows remote desktop to a host: Connect writes rdp/HOST.rdp (full
 * address) in the program folder and opens it with mstsc on Windows.
 */
public class RemoteDesktopPanel extends JPanel {

	private static Logger log = LogConfig.getLogger(RemoteDesktopPanel.class);

	private JTextField addressField = new JTextField(20);

	public RemoteDesktopPanel(String host) {
		setLayout(new FlowLayout(FlowLayout.LEFT));
		add(new JLabel(ResourceManager.getBundleString("remote", "remoteHost")));
		add(addressField);
		JButton connectButton = new JButton(ResourceManager.getBundleString("remote", "connect"));
		connectButton.setName("connect");
		add(connectButton);
		setAddress(host);
		connectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				connect();
			}
		});
	}

	public void setAddress(String address) {
		addressField.setText(address);
	}

	private void connect() {
		String address = addressField.getText().trim();
		// A blank address does nothing, and no file is written.
		if (address.equals("")) {
			return;
		}
		// ':' is replaced by '_' so that, for example, "host:3389" gives the file name
		// rdp/host_3389.rdp.
		RDPConfigFile rdp = new RDPConfigFile("rdp" + File.separator + address.replace(':', '_') + ".rdp");
		rdp.setString("full address", address);
		rdp.save();
		// On other systems the file is still written, but nothing is launched.
		if (OsUtils.isWindows()) {
			try {
				// The array form passes the file path as one argument, so spaces in the path stay
				// intact.
				Runtime.getRuntime().exec(new String[] { "mstsc", rdp.getAbsolutePath() });
			} catch (IOException e) {
				// A launch failure is only logged; the user sees no message.
				log.error(e, e);
			}
		}
	}
}
