/*
 * Builds the desktop program's main window and publishes it in a static field so static helpers
 * can show or close it. The constructor chooses tabs by client or server mode, adds the menus,
 * starts console monitoring and hooks the tray icon; closing the window hides it to the tray when
 * there is one, else ends the program. exit saves the window position, removes the tray icon and
 * can stop the VPN before calling System.exit. The frame also reacts to a "show vpnx" line and to
 * the service wrapper's stop and control events.
 */
package com.elviro.vpn.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

import org.apache.log4j.Logger;
import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

import tray.TrayIconFactory;
import tray.TrayIconHandler;
import app.i18n.ResourceManager;
import app.instance.LineListener;
import app.log.LogConfig;
import app.remote.RemoteSessionPanel;
import app.route.ui.RoutePanel;

import com.elviro.vpn.common.ConfigStore;
import com.elviro.vpn.common.VpnController;
import com.elviro.vpn.common.VpnSettings;

/**
 * The main window of the VPN desktop program: a title line, the console and,
 * in server mode, the route table and the server settings, with the info
 * strip below. It is the Windows service listener and the single-instance
 * listener ("show vpnx" shows it).
 */
public class MainFrame extends JFrame implements WrapperListener, LineListener {

	private static Logger logger = LogConfig.getLogger(MainFrame.class);

	/**
	 * Set by the constructor; while it is null, showMainFrame does nothing and exit skips saving
	 * the position and removing the tray icon.
	 */
	public static MainFrame frame = null;

	private JLabel titleLabel = new JLabel();

	private TrayIconHandler trayIcon = null;

	public static MainFrame getInstance() {
		return frame;
	}

	public static MainFrame getFrame() {
		return frame;
	}

	public MainFrame() {
		frame = this;
		// Every mode that is not client counts as server; the flag picks both the tabs and the
		// menu entries.
		boolean server = !VpnSettings.getInstance().isClient();
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(titleLabel, BorderLayout.NORTH);
		JTabbedPane tabs = new JTabbedPane();
		if (server) {
			tabs.addTab(ResourceManager.getBundleString("vpn", "routes"), RoutePanel.getInstance());
			tabs.addTab(ResourceManager.getBundleString("vpn", "serverSettings"), ServerConfigView.getInstance());
		} else {
			tabs.addTab(ResourceManager.getBundleString("vpn", "clientSettings"), ClientConfigView.getInstance());
		}
		tabs.addTab(ResourceManager.getBundleString("vpn", "console"), ConsoleViewer.getInstance());
		getContentPane().add(tabs, BorderLayout.CENTER);
		getContentPane().add(InfoPanel.getInstance(), BorderLayout.SOUTH);
		setJMenuBar(buildMenus(server));
		if (ConfigStore.getBoolean("usbKey", false)) com.elviro.vpn.common.EventDispatcher.getInstance().addListener(com.elviro.vpn.gui.usb.UsbKeyEventHandler.getInstance());
		setSize(800, 600);
		new ConsoleMonitor().start();

		trayIcon = TrayIconFactory.getTrayIcon();
		if (trayIcon != null) {
			trayIcon.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					// A double click or more restores the window.
					if (e.getClickCount() >= 2) {
						showMainFrame();
					}
				}
			});
		}
		// With DO_NOTHING_ON_CLOSE only the listener below acts: it hides the window when a tray
		// icon exists, otherwise it exits with code 0 and stops the VPN.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				if (trayIcon != null) {
					setVisible(false);
				} else {
					exit();
				}
			}
		});
	}

	private JMenuBar buildMenus(boolean server) {
		JMenuBar bar = new JMenuBar();
		JMenu fileMenu = new JMenu(ResourceManager.getBundleString("vpn", "menuFile"));
		if (!server) {
			fileMenu.add(item(ResourceManager.getBundleString("vpn", "login"), new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					LoginDialog.getDialog(MainFrame.this).setVisible(true);
				}
			}));
		}
		fileMenu.add(item(ResourceManager.getDefaultString("exit"), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exit();
			}
		}));
		bar.add(fileMenu);
		JMenu toolsMenu = new JMenu(ResourceManager.getBundleString("vpn", "menuTools"));
		toolsMenu.add(item(ResourceManager.getBundleString("remote", "remoteDesktop"), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String host = JOptionPane.showInputDialog(MainFrame.this,
						ResourceManager.getBundleString("remote", "remoteHost"), "127.0.0.1");
				if (host != null && !host.trim().equals("")) {
					RemoteSessionPanel.getInstance(host.trim()).showWindow();
				}
			}
		}));
		toolsMenu.add(item(ResourceManager.getBundleString("usb", "usbKeySetting"), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// server is read by this anonymous listener, so it must stay effectively final.
				if (server) com.elviro.vpn.gui.usb.UsbKeySettingDialog.getInstance().showDialog(); else com.elviro.vpn.gui.usb.ClientUsbKeyPanel.getInstance().showDialog();
			}
		}));
		bar.add(toolsMenu);
		return bar;
	}

	private static JMenuItem item(String text, ActionListener l) {
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(l);
		return item;
	}

	public void updateTitleLabel(String title) {
		titleLabel.setText(title);
		if (trayIcon != null) {
			trayIcon.setToolTip(title);
		}
	}

	public static void showMainFrame() {
		if (frame != null) {
			frame.setVisible(true);
			// NORMAL restores a minimised window, and toFront raises it above others.
			frame.setExtendedState(NORMAL);
			frame.toFront();
		}
	}

	public static void exit() {
		// Exit code 0, stopping the VPN engine first.
		exit(0, true);
	}

	/** ends the program with the code; stopVpn stops the VPN engine first */
	public static void exit(int code, boolean stopVpn) {
		if (frame != null) {
			// The position is stored as decimal strings before the JVM ends.
			ConfigStore.setString("gui_frame_location_x", "" + frame.getX());
			ConfigStore.setString("gui_frame_location_y", "" + frame.getY());
			if (frame.trayIcon != null) {
				frame.trayIcon.remove();
			}
		}
		if (stopVpn) {
			VpnController.getInstance().stop();
		}
		System.exit(code);
	}

	public void onLine(String line) {
		// Surrounding spaces are ignored; any other line does nothing.
		if (line != null && line.trim().equals("show vpnx")) {
			showMainFrame();
		}
	}

	public Integer start(String[] args) {
		// For the service wrapper, null means start succeeded and the program keeps running.
		return null;
	}

	public int stop(int exitCode) {
		// Stops the VPN engine and hands the wrapper's exit code back unchanged.
		VpnController.getInstance().stop();
		return exitCode;
	}

	public void controlEvent(int event) {
		// A logoff is ignored when running as a service, so the service outlives the user's
		// session; any other event, or a logoff outside a service, stops the wrapper with code 0.
		if (event == WrapperManager.WRAPPER_CTRL_LOGOFF_EVENT && WrapperManager.isLaunchedAsService()) {
			return;
		}
		logger.info("Service control event " + event + ", stopping.");
		WrapperManager.stop(0);
	}
}
