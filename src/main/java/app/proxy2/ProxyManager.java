/*
 * Manages proxy services defined in a properties store: template settings use keys such as
 * http_proxy.port, and numbered instances use keys such as http_proxy(2).port. Configuration is
 * loaded into static state when the class initialises, and again whenever reloadNeeded has been
 * set by saveConfig or stopService. startServiceWithProperties expands a base name into each
 * configured instance, filling missing instance keys from the template. createService then picks a
 * handler class by name prefix, initialises it and starts it. Started handlers are kept in
 * runningServers, which the stop, find and status methods search by description or config section.
 */
package app.proxy2;

import app.settings.HistoryStore;

import app.config.ProxyServer;
import app.config.ServerConfig;
import app.config.IpFilterServer;

import app.proxy.session.FtpProxyHandler;
import app.proxy.session.RtspProxyHandler;
import app.proxy.session.SocksHandler;
import app.proxy.session.HttpProxyHandler;
import app.proxy.session.DnsTransport;
import app.proxy.session.RemoteHostTransport;
import app.proxy.session.UdpRelaySession;
import app.proxy.session.Pop3ProxyHandler;
import app.proxy.session.TelnetProxyHandler;

import app.proxy2.status.ServiceStatus;

import com.elviro.vpn.server.PasswordAuthenticator;

import com.elviro.common.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import app.log.LogConfig;

import app.admin.util.ProxyUtil;

import org.apache.log4j.Logger;

public class ProxyManager {
	private static Logger logger = LogConfig.getLogger("com.elviro.aproxy.ProxyManager");
	private static Properties properties = null;
	/**
	 * Base names found in property keys before the first dot. The list only grows: reloads add new
	 * names but never remove old ones.
	 */
	private static List<String> serviceNames = Collections
			.synchronizedList(new ArrayList<String>()); // 定义代理服务名称列表
	/**
	 * Per-service key tables built by buildServiceTable; getServiceStatuses reads serverName from
	 * them.
	 */
	private static Hashtable serviceInfo = null;
	private static List<ProxyServer> runningServers = Collections
			.synchronizedList(new ArrayList<ProxyServer>());
	public static String propertiesFile = "proxy.properties";

	/**
	 * Instance indexes 0 to 49 are scanned when looking up or creating instances.
	 */
	private static int maxInstances = 50; // 最大代理实例个数

	/**
	 * Starts true so the first startServiceWithProperties call reloads, even though the static
	 * initializer has already loaded once.
	 */
	private static boolean reloadNeeded = true;
	private static List<String> autoStartServices = null; //定义要自动启动的代理服务

	/**
	 * 加载配置信息。
	 */
	public static void loadConfig() {
		try {
			properties = HistoryStore.getInstance(propertiesFile)
					.getProperties();
			// The main.autoStartServices value is semicolon-separated, and the list is never left
			// null after a successful load, which isAutoStart relies on.
			autoStartServices = ProxyUtil.splitSemicolon(properties
					.getProperty("main.autoStartServices"));
			if (autoStartServices == null)
				autoStartServices = new ArrayList<String>();
			listServiceNames();
			serviceInfo = buildServiceTable();
		} catch (Exception e) {
			logger.error(e, e);
		}
	}

	/**
	 * 检查某项服务是否设置为自动启动。
	 */
	public static boolean isAutoStart(String serviceName) {
		return autoStartServices.contains(serviceName);
	}

	/**
	 * 将某项服务设置为启动时自动启动。
	 */
	public static void addAutoStart(String serviceName) {
		if (isAutoStart(serviceName))
			return;
		// The setting is rebuilt with a trailing separator, e.g. [http_proxy(0), socks] becomes
		// "http_proxy(0);socks;". Only the in-memory properties change until saveConfig is called.
		autoStartServices.add(serviceName);
		String text = "";
		for (String serv : autoStartServices) {
			text += serv + ";";
		}
		properties.setProperty("main.autoStartServices", text);
	}

	/**
	 * 去掉某项服务的启动时自动启动的配置。
	 */
	public static void removeAutoStart(String serviceName) {
		if (!isAutoStart(serviceName))
			return;
		autoStartServices.remove(serviceName);
		String text = "";
		for (String serv : autoStartServices) {
			text += serv + ";";
		}
		properties.setProperty("main.autoStartServices", text);
	}

	/**
	 * 查找尚未被占用、可以使用的代理实例编号。
	 * 
	 * @return 可以使用的代理实例编号。
	 */
	public static int findFreeInstanceIndex(String serviceName)
			throws Exception {
		ServerConfig config = new ServerConfig();
		// An index is free when the config built for serviceName(i) has no serverName. If
		// http_proxy(0) and http_proxy(1) define one, the result is 2. When all 50 indexes are
		// taken, an exception is thrown.
		for (int i = 0; i < maxInstances; i++) {
			try {
				config.init(properties, serviceName + "(" + i + ")");
			} catch (Exception e) {
				logger.error(e, e);
			}
			if (config.getString("serverName", null) == null) {
				return i;
			}
		}
		throw new Exception("The max number of proxy instance is reached.");
	}

	/**
	 * 给某代理服务项设置某项配置参数。
	 */
	public static void setServiceProperty(String serviceName, String key,
			String value) {
		if (serviceName.indexOf("(") < 0) { // 修改的是通用选项
			properties.setProperty(serviceName + "." + key, value);
		} else { // 被修改的是代理实例中专有的选项
			StringBuffer baseName = new StringBuffer();
			parseInstanceIndex(serviceName, baseName);
			// 如果要设置的选项值与通用服务项中相同，在代理实例中把这项选项删除
			String baseValue = properties.getProperty(baseName.toString() + "."
					+ key);
			// An instance value equal to its template value is dropped so the instance inherits
			// it. For example, setting http_proxy(2).port to 8080 while http_proxy.port is 8080
			// removes the instance key.
			if (baseValue != null && baseValue.equals(value)) {
				properties.remove(serviceName + "." + key);
			} else
				properties.setProperty(serviceName + "." + key, value);
		}
	}

	public static void removeServiceProperty(String serviceName, String key) {
		properties.remove(serviceName + "." + key);
	}

	/**
	 * 从代理服务名称中提取它的代理实例编号，并通过baseName返回基本名称。
	 * 此函数用于分析代理参数配置中定义的代理名称，所以应该保证传入的代理名称是一个较为有效的代理服务名称。
	 * @return 实例编号，如果serviceName不包含支持的编号格式，返回-1
	 */
	private static int parseInstanceIndex(String serviceName,
			StringBuffer baseName) {
		int start = serviceName.indexOf("(");
		int end = serviceName.indexOf(")");
		int index = -1;
		// "http_proxy(12)" yields 12 and base name http_proxy. A leading "(" or empty "()" yields
		// -1 with baseName left empty, and non-digits between the brackets throw
		// NumberFormatException.
		if (end > 0 && start > 0 && end > start + 1) {
			index = Integer.parseInt(serviceName.substring(start + 1, end));
			baseName.append(serviceName.substring(0, start));
		}
		return index;
	}

	/**
	 * 删除某代理服务实例的配置。只能用于删除代理实例的配置，而不能用于删除代理服务的通用配置。
	 */
	public static void deleteServiceConfig(String serviceName) {
		if (serviceName.indexOf("(") < 0) {
			logger.warn("You can't delete template configuration.");
			return;
		}

		// Keys are copied to an array first so removing entries does not disturb iteration.
		// Matching is by prefix, so every key beginning with the instance name is removed.
		Object[] keys = properties.keySet().toArray();
		for (Object k : keys) {
			String s = (String) k;
			if (s.startsWith(serviceName)) {
				properties.remove(s);
			}
		}
	}

	/**
	 * 保存代理配置。
	 *
	 */
	public static void saveConfig() {
		// Marks the config stale so the next start reloads what the store holds after saving.
		reloadNeeded = true;
		HistoryStore.getInstance(propertiesFile).save();
	}

	/**
	 * 根据指定的配置信息启动某项代理服务。
	 * 
	 * @param serviceName
	 *            指定要启动的代理服务名称。
	 * @param _properties
	 *            指定代理选项
	 */
	private static ProxyServer createService(String serviceName,
			Properties _properties) {
		ProxyServer server = null;
		try {
			if (logger.isDebugEnabled()) {
				String text = serviceName.replace('_', ' ');
				logger.debug("Ready to start service:" + text);
			}
			// Dispatch is by lowercase prefix, so any name beginning with, say, socks gets a
			// SocksHandler. "all" starts the auto-start list and returns null. If init or
			// startServer throws, the error is logged and the handler already created is still
			// returned.
			if (serviceName.toLowerCase().startsWith("http_proxy")) {
				server = new HttpProxyHandler();
				server.init(_properties, serviceName);
				server.startServer();
			} else if (serviceName.toLowerCase().startsWith("ftp_proxy")) {
				server = new FtpProxyHandler();
				server.init(_properties, serviceName);
				server.startServer();
			} else if (serviceName.toLowerCase().startsWith("telnet_proxy")) {
				server = new TelnetProxyHandler();
				server.init(_properties, serviceName);
				server.startServer();
			} else if (serviceName.toLowerCase().startsWith("pop3_proxy")) {
				server = new Pop3ProxyHandler();
				server.init(_properties, serviceName);
				server.startServer();
			} else if (serviceName.toLowerCase().startsWith("smtp_proxy")) {
				server = new RemoteHostTransport();
				server.init(_properties, serviceName);
				server.startServer();
			} else if (serviceName.toLowerCase().startsWith("rtsp_proxy")) {
				server = new RtspProxyHandler();
				server.init(_properties, serviceName);
				server.startServer();
			} else if (serviceName.toLowerCase().startsWith("dns_proxy")) {
				server = new DnsTransport();
				server.init(_properties, serviceName);
				server.startServer();
			} else if (serviceName.toLowerCase().startsWith("news_proxy")) {
				server = new RemoteHostTransport();
				server.init(_properties, serviceName);
				server.startServer();
			} else if (serviceName.toLowerCase().startsWith("irc_proxy")) {
				server = new RemoteHostTransport();
				server.init(_properties, serviceName);
				server.startServer();
			} else if (serviceName.toLowerCase().startsWith("socks")) {
				server = new SocksHandler();
				server.init(_properties, serviceName);
				server.startServer();
			} else if (serviceName.toLowerCase().startsWith("transparent_proxy")) {
				server = new RemoteHostTransport();
				server.init(_properties, serviceName);
				server.startServer();
			} else if (serviceName.toLowerCase().startsWith(
					"transparent_udp_proxy")) {
				server = new UdpRelaySession();
				server.init(_properties, serviceName);
				server.startServer();
			} else if (serviceName.toLowerCase().startsWith("all")) {
				startAutoStartServices();
			} else {
				logger
						.error("The server(" + serviceName
								+ ") is not availiable");
				throw new Exception("The server(" + serviceName
						+ ") is not availiable");
			}
		} catch (Exception e) {
			logger.fatal(e, e);
		}
		return server;
	}

	/**
	 * 根据指定的配置信息启动某项代理服务。
	 * 
	 * @param serviceName
	 *            指定要启动的代理服务名称。
	 */
	public static ProxyServer startService(String serviceName) {
		return startServiceWithProperties(serviceName, null);
	}

	public static String getServiceProperty(Properties prop, String keyName) {
		if (prop == null)
			prop = ProxyManager.getProperties();
		String value = (String) prop.get(keyName);
		if (value == null) {
			//检查该项配置值是否在通用服务项中存在
			String baseName = keyName.substring(0, keyName.indexOf("("));
			String suffix = keyName.substring(keyName.indexOf("."), keyName
					.length());
			value = (String) prop.get(baseName + suffix);
		}
		return value == null ? null : value.trim();
	}

	public static ProxyServer findService(String serviceName) {
		for (ProxyServer server : runningServers) {
			if (server.getDescription().equalsIgnoreCase(serviceName))
				return server;
		}
		return null;
	}

	public static boolean isServiceRunning(String serviceName) {
		for (ProxyServer server : runningServers) {
			if (server.getDescription().equalsIgnoreCase(serviceName))
				return server.isStartPaused();
		}
		return false;
	}

	/**
	 * 启动某个代理服务实例运行。
	 * @param serviceName 要启动的代理服务配置名称
	 * @param properties 服务配置选项
	 * @return 该代理服务实例在服务端的实际运行信息
	 */
	public static ProxyServer startServiceWithProperties(String serviceName,
			Properties properties) {
		boolean added = false;
		ProxyServer server = null;
		if (reloadNeeded) {
			loadConfig();
			reloadNeeded = false;
		}
		// A new authenticator is installed as the IP filter instance on every start call.
		IpFilterServer.setInstance(new PasswordAuthenticator());

		if (properties == null)
			properties = ProxyManager.properties;

		// 在现有运行的代理服务中查找同样名称的项目：isStartPaused()为真时直接返回该项目，否则将其移除后重新启动。
		for (ProxyServer raw : runningServers) {
			if (raw.getDescription().equalsIgnoreCase(serviceName)) {
				if (raw.isStartPaused())
					return raw;
				runningServers.remove(raw);
				break;
			}
		}

		// 解析服务名称中是否携带了实例索引编号
		StringBuffer baseName = new StringBuffer();
		int startIndex = parseInstanceIndex(serviceName, baseName);
		String baseServiceName = baseName.toString();
		int index = 0;
		// With an index, e.g. socks(3), scanning starts at 3 under base name socks and stops after
		// that one instance.
		if (startIndex >= 0) { // 如果携带实例索引编号，设定起始编号
			serviceName = baseServiceName;
			index = startIndex;
		}

		// 根据服务配置自动创建不同的代理实例
		for (; index < maxInstances; index++) {
			ServerConfig config = new ServerConfig();
			try {
				config.init(properties, serviceName + "(" + index + ")");
			} catch (Exception e) {
				logger.error(e, e);
			}
			if (config.getString("serverName", null) != null) {
				added = true;
				// Working on a shallow clone keeps the template values copied here out of the
				// shared properties. A template key such as socks.port=1080 is written as
				// socks(3).port only when that instance does not define port.
				Properties _properties = (Properties) properties.clone();
				Enumeration en = properties.keys();
				while (en.hasMoreElements()) {
					String key = (String) en.nextElement();
					if (key.startsWith(serviceName)
							&& key.indexOf("(") < 0
							&& key.indexOf(")") < 0) {
						String keyName = key.substring(key.indexOf(".") + 1);
						if (config.getString(keyName, null) == null) {
							_properties.setProperty(serviceName + "(" + index
									+ ")." + keyName, properties
									.getProperty(key));
						}
					}
				}

				// An indexed name starts just that instance. A base name recurses once per
				// configured index, and each recursive call adds its own server to runningServers.
				if (startIndex >= 0) {
					server = createService(serviceName + "(" + index + ")",
							_properties);
					if (server != null)
						runningServers.add(server);
					return server;
				} else
					startServiceWithProperties(serviceName + "(" + index + ")",
							_properties);
			} else if (startIndex >= 0) {
				removeAutoStart(baseServiceName + "(" + startIndex + ")");
				logger.warn("Remove useless auto-start proxy item:"
						+ baseServiceName + "(" + startIndex + ")");
				ProxyManager.saveConfig();
				return null;
			}
		}

		// For a base name that has instances, they were started by the recursion above, so null is
		// returned. Only a name with no instances is started as itself.
		if (added)
			return null;
		server = createService(serviceName, properties);
		if (server != null)
			runningServers.add(server);
		return server;
	}

	public static void checkAutoStartServices(final long delayMillis) {
		logger.info("Check Autostart proxy server.");
		// Returns at once; the auto-start list runs on a background thread after the given delay.
		new Thread() {
			@Override
			public void run() {
				CommonUtils.sleepMillis(delayMillis);
				startAutoStartServices();
			}
		}.start();
	}

	/**
	 * 检查所有设置为Autostart的服务项目，启动这些服务。
	 */
	public static boolean startAutoStartServices() {
		// Ensures a list exists even if loadConfig failed, so the loop below can run. Every entry
		// is started with the manager's shared properties, and the method always returns true.
		if (autoStartServices == null)
			autoStartServices = Collections
					.synchronizedList(new ArrayList<String>());
		for (int i = 0; i < autoStartServices.size(); i++) {
			startServiceWithProperties(autoStartServices.get(i) + "",
					properties);
		}
		return true;
	}

	/**
	 * 停止指定的某项代理服务运行。
	 */
	public static void stopService(String serviceName) {
		reloadNeeded = true;
		for (int i = 0; i < runningServers.size(); i++) {
			ProxyServer raw = runningServers.get(i);
			// "all" is checked inside the loop, so it takes effect only while at least one server
			// is running.
			if (serviceName.equalsIgnoreCase("all"))
				stopAllServices();
			else if (raw.getConfigSection().startsWith(serviceName)) {
				runningServers.remove(raw);
				i--;
				raw.stopServer();
				logger.info(raw.getName() + " is stopped");
			}
		}
	}

	public static boolean stopAllServices() {
		for (int i = 0; i < serviceNames.size(); i++) {
			stopService(serviceNames.get(i) + "");
		}
		return true;
	}

	public static Properties getProperties() {
		return properties;
	}

	/**
	 * 为查询代理服务状态建立内存查询表
	 */
	private static Hashtable buildServiceTable() {
		Hashtable info = new Hashtable();
		Enumeration en = properties.keys();
		while (en.hasMoreElements()) {
			String key = (String) en.nextElement();
			int index = key.indexOf(".");
			if (index <= 0)
				continue;
			Hashtable table = new Hashtable();
			// Keys are grouped by the text before the first dot. Every key starting with that text
			// is stored with the part after index+1 as its key, so http_proxy(1).port also lands
			// under http_proxy as 1).port.
			String serviceName = key.substring(0, index);
			Enumeration en2 = properties.keys();
			while (en2.hasMoreElements()) {
				String key2 = (String) en2.nextElement();
				if (key2.startsWith(serviceName))
					table.put(key2.substring(index + 1), properties
							.getProperty(key2));
			}
			info.put(serviceName, table);
		}

		return info;
	}

	/**
	 * 列出所有代理服务名称（基本名称）
	 */
	public static List<String> listServiceNames() {
		Enumeration en = properties.keys();
		while (en.hasMoreElements()) {
			String key = (String) en.nextElement();
			int index = key.indexOf(".");
			if (index <= 0)
				continue;
			String serviceName = key.substring(0, index);
			// Instance sections such as http_proxy(1) are listed as separate names; only the main
			// section is excluded.
			if (serviceName.equals("main"))
				continue;
			if (serviceNames == null)
				serviceNames = Collections
						.synchronizedList(new ArrayList<String>());
			if (!serviceNames.contains(serviceName))
				serviceNames.add(serviceName);
		}

		return serviceNames;
	}

	public static Hashtable getServiceStatuses() {
		Hashtable statuses = new Hashtable();
		Hashtable table = null;
		String servName = "", instanceName = "";
		// Every known name that has a key table starts with code 0.
		for (int i = 0; i < serviceNames.size(); i++) {
			servName = (serviceNames.get(i) + "").trim();
			String status = "stopped";
			table = (Hashtable) serviceInfo.get(servName);
			if (table == null)
				continue;
			statuses.put(servName, new ServiceStatus(servName, (String) table
					.get("serverName"), 0));
		}

		// Running servers whose description matches a listed name get code 1. Running servers that
		// match no listed name are added with code 0.
		for (ProxyServer server : runningServers) {
			ServiceStatus status = (ServiceStatus) statuses.get(server
					.getDescription());
			if (status == null) {
				status = new ServiceStatus(server.getDescription(), server
						.getName(), 0);
				statuses.put(server.getDescription(), status);
			} else
				status.setCode(1);
		}
		return statuses;
	}

	static {
		// Loads the configuration once when the class is first used, so getProperties and the
		// auto-start list are filled before any other call.
		loadConfig();
	}
}
