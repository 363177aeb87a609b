package control;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

import admin.config.panel.MainLauncher;
import app.log.LogConfig;
import com.elviro.common.ProxyAPI;
import rmi.client.RmiProxyClient;

/**
 * The admin GUI's link to the proxy engine: connects to the RMI admin engine
 * at proxyadmin.manangeServer and calls the server facade
 * (server.proxy.ProxyAdminService) for settings, start/stop and statuses.
 */
public class ServiceController {

	private static Logger logger = LogConfig.getLogger(ServiceController.class);

	private static final String FACADE = "proxy.ProxyAdminService";

	/** the controller the GUI uses (the last one made) */
	public static ServiceController instance = null;

	private ProxyAPI api = null;

	private long id = -1;

	private Properties properties = null;

	private Hashtable statuses = new Hashtable();

	public ServiceController() {
		instance = this;
	}

	public boolean connect() {
		api = RmiProxyClient.lookupProxy(MainLauncher.managementServer);
		id = RmiProxyClient.registerCallback(null, api);
		return id >= 0;
	}

	private Object call(String method, Object arg) throws Exception {
		if (api == null)
			throw new Exception("not connected");
		return api.invoke(FACADE, method, arg == null ? new Object[0] : new Object[] { arg }, id);
	}

	/** the engine's proxy settings (Properties), or a Byte on error */
	public Object loadConfig() {
		try {
			return call("loadConfig", null);
		} catch (Exception e) {
			logger.error("Load proxy settings failed: " + e.getMessage());
			return Byte.valueOf((byte) -1);
		}
	}

	/** the settings the panels edit; saveConfig() sends them */
	public void apply(Properties properties) {
		this.properties = properties;
	}

	public boolean saveConfig() {
		try {
			return Boolean.TRUE.equals(call("saveConfig", properties));
		} catch (Exception e) {
			logger.error("Save proxy settings failed: " + e.getMessage());
			return false;
		}
	}

	public int start(Vector names) {
		return command("start", names);
	}

	public int stop(Vector names) {
		return command("stop", names);
	}

	private int command(String method, Vector names) {
		try {
			return ((Integer) call(method, names)).intValue();
		} catch (Exception e) {
			logger.error(method + " " + names + " failed: " + e.getMessage());
			return -1;
		}
	}

	/** fetches the services' statuses from the engine (the argument is not used) */
	public void refreshStatus(int unused) {
		try {
			statuses = (Hashtable) call("getStatuses", null);
		} catch (Exception e) {
			logger.debug("Status refresh failed: " + e.getMessage());
			statuses = new Hashtable();
		}
	}

	/** service key to app.proxy2.status.ServiceStatus, as last refreshed */
	public Hashtable getStatuses() {
		return statuses;
	}

}
