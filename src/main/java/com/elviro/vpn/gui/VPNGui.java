/*
 * Starts the application in client mode or, when the first argument is servermode, in server mode,
 * and brings up the main window. main sets system properties and the role, keeps to one server
 * instance through a local port, picks the log config, starts the update check and on Windows
 * installs the service. Client mode builds the main frame and login dialog and may log in
 * automatically. Server mode builds the frame, starts the VPN controller on a background thread
 * and blocks until the local peer record is ready before loading data, peers and routes. What is
 * shown depends on the Windows version, role, login result and ConfigStore flags.
 */
package com.elviro.vpn.gui;

import service.ServiceInstaller;

import app.instance.SingleInstance;
import vpn.cluster.ClusterManager;
import app.admin.util.CommandRunner;
import app.cluster.sync.ClusterService;
import app.hibernate.HibernateHelper;
import app.i18n.ResourceManager;
import app.launch.Launcher;
import loader.DataLoader;
import loader.StatusLoader;
import app.log.LogConfig;
import app.poll.PollThread;
import app.route.ui.RoutePanel;
import sync.SyncManager;
import app.update.AutoUpdater;

import com.elviro.common.CommonUtils;
import com.elviro.common.OsUtils;
import com.elviro.common.ui.FrameRegistry;
import com.elviro.vpn.common.ConfigStore;
import com.elviro.vpn.common.VpnController;
import com.elviro.vpn.common.VpnSettings;
import com.elviro.vpn.server.NtpTimeSync;
import com.elviro.vpn.common.type.PeerInfo;

import java.awt.Frame;
import java.awt.Point;
import java.security.Security;
import java.util.Locale;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.apache.log4j.Logger;
import org.tanukisoftware.wrapper.WrapperManager;

public class VPNGui {

	/**
	 * Stays null until main assigns it, which happens after the log configuration file has been
	 * chosen.
	 */
	private static Logger logger = null;

	// 1 = client mode, 0 = server mode.
	private static int runMode = 1;

	private static int instancePort = 39880;

	/**
	 * Starts the VPN controller off the main thread so that main can go on polling for the local
	 * peer record.
	 */
	private static class BackgroundWorker extends Thread {

		public void run() {

			com.elviro.vpn.common.VpnController.getInstance().start();
		}
	}

	public static void init() {

		BackgroundWorker worker = new BackgroundWorker();
		worker.start();
	}

	private static void setupLookAndFeel() {

		// Only Windows NT family and macOS switch to the system look and set a font size; on other
		// systems nothing changes here.
		if (OsUtils.isWindowsNtFamily() || OsUtils.isMacOs()) {

			try {
				UIManager.setLookAndFeel(UIManager
						.getSystemLookAndFeelClassName());
			} catch (Exception e) {
				logger.error(e, e);
			}

			// Taiwan and Hong Kong get a larger default font.
			if (Locale.getDefault().getCountry().equals("TW")
					|| Locale.getDefault().getCountry().equals("HK")) {
				CommonUtils.setDefaultFontSize(13);
			} else {
				CommonUtils.setDefaultFontSize(12);
			}
		}
	}

	public static void main(String args[]) {

		System.setProperty("java.net.preferIPv4Stack", "true");

		System.setProperty("showSystemInfo", "true");

		VpnSettings.getInstance().setReady(true);

		String jwsInfo = System.getProperty("testl4j");

		if (null != jwsInfo)
			JOptionPane.showMessageDialog(null, jwsInfo, "message",
					JOptionPane.INFORMATION_MESSAGE);

		// Only a first argument equal to servermode, ignoring case and surrounding spaces, selects
		// server mode. Any other first argument gives client mode with the DNS cache TTL set to 0;
		// no arguments gives client mode with the cache left as it is.
		if (args.length > 0) {
			if (args[0].trim().equalsIgnoreCase("servermode")) {
				runMode = 0;
				VpnSettings.getInstance().setRole(runMode);

				// Unless disable_single is set, a server that cannot take the port asks the
				// running instance to show itself, waits five seconds and tries once more; if the
				// port is still taken, it may warn and then exits with status 0.
				if (System.getProperty("disable_single") == null) {

					if (!SingleInstance.acquire(instancePort)) {
						SingleInstance.forwardArgs("show vpnx");
						try {
							Thread.sleep(5000);

							if (!SingleInstance.acquire(instancePort)) {
								if (ConfigStore.getBoolean(
										"showServerRunningWarning", true)) {
									setupLookAndFeel();
									JOptionPane
											.showMessageDialog(
													null,
													ResourceManager
															.getBundleString(
																	"vpn",
																	"anotherVPNXServerRunning"),
													ResourceManager
															.getDefaultString("message"),
													JOptionPane.INFORMATION_MESSAGE);
								}
								System.exit(0);
							}
						} catch (InterruptedException e) {

						}
					}
				}

			} else {
				Security.setProperty("networkaddress.cache.ttl", "0");
				LogConfig.setConfigFile("logconfig_client.properties");
			}
		} else {

			// Default is client mode.
			LogConfig.setConfigFile("logconfig_client.properties");
		}

		VpnSettings.getInstance().setRole(runMode);

		// A server that is part of an active cluster switches to P2P mode and pulls its data from
		// the master.
		if (!VpnSettings.getInstance().isClient() && ClusterManager.isActive()) {

			VpnSettings.getInstance().setP2pMode(true);
			ClusterService.getInstance().syncFromMaster();
		}

		AutoUpdater.setPlatformSuffix("2.5");
		new Thread(() -> AutoUpdater.checkUpdate(args)).start();

		if (OsUtils.isWindowsNtFamily()) {
			ServiceInstaller.installService();
			// After installing the service, sets the RemoteRegistry service to start automatically
			// and then starts it.
			CommandRunner.runCommands(false, CommandRunner.getShellPrefix()
					+ "sc config RemoteRegistry start= auto", CommandRunner
					.getShellPrefix()
					+ "sc start RemoteRegistry");
		}

		logger = LogConfig.getLogger(VPNGui.class);

		if (logger.isDebugEnabled()) {

			if (args.length > 0) {
				for (int i = 0; i < args.length; i++) {
					logger.debug("Arg " + i + ": " + args[i]);
				}
			}

			logger.debug("Run Mode:" + runMode);
		}


		if (OsUtils.isMacOs()) {
			Launcher.start4();
		}

		setupLookAndFeel();
		MainFrame mainFrame = null;
		String productName = ResourceManager.getBundleString("about",
				"productName");
		String versionNumber = ResourceManager.getBundleString("about",
				"version")
				+ " " + ResourceManager.getBundleString("about", "versionNumber");
		boolean loginWorked = false;
		boolean autoLoginTried = false;
		PollThread.getInstance().addTask(NtpTimeSync.getInstance());
		LoginDialog dialog = null;

		VpnSettings.loadClientRoute();
		InfoPanel.getInstance().setMessage(
				"Acme Labs " + ResourceManager.getBundleString("about", 
						"productPolicy"));

		// Client Mode Related Code.
		if (runMode == 1) {

			// Detection stays on unless checkService is false or no service is installed. Only
			// with it on, on Windows before Vista with the client service installed, does a launch
			// outside the service run the service command and exit.
			boolean detectService = true;
			String checkService = System.getProperty("checkService");

			if (checkService != null
					&& checkService.equalsIgnoreCase("false")) {
				detectService = false;
			}

			if (!ServiceState.isServiceInstalled()) {
				detectService = false;
			}

			if (detectService && OsUtils.isWindowsNtFamily()) {
				System.setProperty("wrapper.native_library", "wrapper");
				if (!WrapperManager.isLaunchedAsService()) {
					if (!OsUtils.isWindowsVistaOrLater()
							&& ServiceState.isClientServiceInstalled()) {
						CommandRunner
								.runCommand(false, "jstool.exe -t config/clientservice.conf");
						System.exit(0);
					}
				}
			}

			mainFrame = new MainFrame();
			MainFrame.getInstance().setTitle(
					"VPN-X " + ResourceManager.getDefaultString("client") + "---"
							+ versionNumber);
			MainFrame.getInstance().updateTitleLabel(MainFrame.getInstance().getTitle());
			dialog = LoginDialog.getDialog((Frame) MainFrame.getInstance());
			Point loc = new Point(ConfigStore.getInt(
					"gui_frame_location_x", 0), ConfigStore.getInt(
					"gui_frame_location_y", 0));
			CommonUtils.setLocationOrCenter(mainFrame, loc);

			// With autoLogin set, login runs at once and its result drives the visibility choice
			// below; otherwise the frame and the login dialog are shown.
			if (ConfigStore.getBoolean("autoLogin", false)) {
				autoLoginTried = true;
				loginWorked = dialog.login();

			} else {

				mainFrame.setVisible(true);
				dialog.setVisible(true);
			}

			// Let's start the AppController now.
			VpnController.getInstance().start();

			if (detectService && OsUtils.isWindowsNtFamily()) {

				if (WrapperManager.isLaunchedAsService()) {
					WrapperManager.start(mainFrame, args);
				}
			}
		} else {

			// Server Mode Related Code.
			if (OsUtils.isWindowsNtFamily()) {
				System.setProperty("wrapper.native_library", "wrapper");
				if (!WrapperManager.isLaunchedAsService()) {

					if (!OsUtils.isWindowsVistaOrLater()
							&& ServiceState.isServerServiceInstalled()) {
						// The instance lock is released and one second passes before the service
						// command runs, so the port is already free before this process exits.
						SingleInstance.release();
						CommonUtils.sleepMillis(1000);
						CommandRunner
								.runCommand(false, "jstool.exe -t config/service.conf");
						System.exit(0);
					}
				}
			}

			mainFrame = new MainFrame();
			MainFrame.getInstance().setTitle(
					"VPN-X " + ResourceManager.getDefaultString("server") + "---"
							+ versionNumber);
			MainFrame.getInstance().updateTitleLabel(MainFrame.getInstance().getTitle());

			ServerConfigView.getInstance().initData();

			CommonUtils.centerOnScreen(mainFrame);
		}

		FrameRegistry.registerFrame(mainFrame);

		// Vista and later follow hideMainFrame alone. Older Windows hides the client frame after a
		// successful auto-login, shows it after a failed one only if showMainFrameWhenLoginFailed
		// is set, and shows it when no auto-login ran; an older Windows server is hidden when run
		// as a service and otherwise follows hideMainFrame. Other systems always show it.
		if (OsUtils.isWindowsNtFamily()) {

			if (OsUtils.isWindowsVistaOrLater()) {

				if (ConfigStore.getBoolean("hideMainFrame", false)) {
					mainFrame.setVisible(false);
				} else {
					mainFrame.setVisible(true);
				}
			} else {

				if (VpnSettings.getInstance().isClient()) {
					if (autoLoginTried) {
						if (loginWorked) {
							mainFrame.setVisible(false);
						} else {
							if (ConfigStore.getBoolean("showMainFrameWhenLoginFailed",
									false))
								mainFrame.setVisible(true);
							else
								mainFrame.setVisible(false);
						}
					} else {
						mainFrame.setVisible(true);
					}
				} else {
					if (ServiceState.isRunningAsService()) {
						mainFrame.setVisible(false);
					} else {
						if (ConfigStore.getBoolean("hideMainFrame", false)) {
							mainFrame.setVisible(false);
						} else {
							mainFrame.setVisible(true);
						}

					}
				}
			}
		} else {
			mainFrame.setVisible(true);
		}

		if (VpnSettings.getInstance().isClient()) {
			if (autoLoginTried == false) {
				dialog.toFront();
			}
		}

		if (!VpnSettings.getInstance().isClient()) {

			SingleInstance.setListener(mainFrame);

			// init starts the controller on a BackgroundWorker thread; the loop below then sleeps
			// in 500 ms steps, with no timeout, until the local peer record stops reporting a
			// client role.
			init();

			// Block our thread while waiting for the local peer member
			// information to be loaded.

			while (PeerInfo.getLocalInfo().isClient()) {
				try {
					Thread.sleep(500);

					if (logger.isDebugEnabled()) {
						logger.debug("Waiting for initialization local peer inforamtion.");
					}
				} catch (InterruptedException e) {
				}
			}
			DataLoader.getInstance().initData();
			StatusLoader.getInstance().loadPeers();

			// After we have loaded all the peers, we able to reflect the route
			// information.
			RoutePanel.getInstance().refresh();

			// When SyncManager returns null, syncing is skipped; the started flag is set only once
			// data, peers and routes are loaded.
			if (SyncManager.getInstance() != null)
				SyncManager.getInstance().start();
			VpnSettings.getInstance().setStarted(true);

			if (OsUtils.isWindowsNtFamily()) {
				if (WrapperManager.isLaunchedAsService()) {
					WrapperManager.start(mainFrame, args);
				}
			}

			// Shut down the database on exit.
			if (runMode == 0) {
				// On JVM exit the database is sent a SHUTDOWN statement, and the hook then sleeps
				// three seconds before it returns.
				Runtime.getRuntime().addShutdownHook(new Thread() {
					public void run() {
						HibernateHelper.executeSql("SHUTDOWN");
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}
	}
}
