// Stands in for macOS Server's vpnd control (the VPN service settings in
// /Library/Preferences/SystemConfiguration/com.apple.RemoteAccessServers.plist and the running vpnd): the PPTP
// settings live in the properties file "com.apple.RemoteAccessServers.properties" of the working directory.
// There is no vpnd here, so checkActiveServers() only re-reads the saved file, as a restarted vpnd would.
package app.vpnconfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

import app.log.LogConfig;

public class VpnServerManager {

	static final String PLIST_FILE = "com.apple.RemoteAccessServers.properties";

	private static Logger logger = LogConfig.getLogger(VpnServerManager.class);

	private static VpnServerManager instance = null;

	private PptpConfig settings;

	private VpnServerManager() {
		settings = load();
	}

	public static synchronized VpnServerManager getInstance() {
		if (instance == null)
			instance = new VpnServerManager();
		return instance;
	}

	public PptpConfig getSettings() {
		return settings;
	}

	public void savePlist() {
		try (OutputStream out = new FileOutputStream(PLIST_FILE)) {
			settings.props.store(out, "PPTP server settings (stand-in for com.apple.RemoteAccessServers.plist)");
		} catch (IOException e) {
			logger.error("can not save " + PLIST_FILE, e);
		}
	}

	public void checkActiveServers() {
		settings = load();
		logger.info("PPTP settings reloaded from " + PLIST_FILE);
	}

	private PptpConfig load() {
		Properties p = new Properties();
		if (new File(PLIST_FILE).exists()) {
			try (InputStream in = new FileInputStream(PLIST_FILE)) {
				p.load(in);
			} catch (IOException e) {
				logger.error("can not read " + PLIST_FILE, e);
			}
		}
		return new PptpConfig(p);
	}
}
