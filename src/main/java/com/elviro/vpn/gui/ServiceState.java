package com.elviro.vpn.gui;

import java.util.Properties;

import org.tanukisoftware.wrapper.WrapperManager;

import app.admin.util.CommandRunner;

import com.elviro.common.CommonUtils;
import com.elviro.common.OsUtils;

/**
 * Whether the program is installed or running as a Windows service (the
 * service named by wrapper.ntservice.name in config/service.conf for the
 * server, config/clientservice.conf for the client). Always false elsewhere.
 */
public class ServiceState {

	public static boolean isServiceInstalled() {
		return isClientServiceInstalled() || isServerServiceInstalled();
	}

	public static boolean isClientServiceInstalled() {
		return isInstalled("config/clientservice.conf");
	}

	public static boolean isServerServiceInstalled() {
		return isInstalled("config/service.conf");
	}

	public static boolean isRunningAsService() {
		return OsUtils.isWindowsNtFamily() && WrapperManager.isLaunchedAsService();
	}

	private static boolean isInstalled(String conf) {
		if (!OsUtils.isWindowsNtFamily()) {
			return false;
		}
		try {
			Properties p = CommonUtils.loadProperties(conf);
			String name = p.getProperty("wrapper.ntservice.name");
			if (name == null) {
				return false;
			}
			String out = CommandRunner.runAndGetOutput("sc query \"" + name.trim() + "\"", true, true);
			return out != null && out.indexOf("SERVICE_NAME") >= 0;
		} catch (Exception e) {
			return false;
		}
	}
}
