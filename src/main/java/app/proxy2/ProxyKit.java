/*
 * Starts the proxy system on two threads. run() executes on its own thread: it reads the
 * ProxyManager properties, starts the auto-start services and then queries the service statuses.
 * start() waits about two seconds after launching that thread, then runs a new ProxyKitRunner on a
 * further thread.
 */
package app.proxy2;

import app.proxy2.runner.ProxyKitRunner;

import java.util.Properties;
import java.util.Vector;

import app.log.LogConfig;

import org.apache.log4j.Logger;

public class ProxyKit implements Runnable {
	private static Properties properties = null;
	private static Logger logger = LogConfig.getLogger("com.elviro.aproxy.ProxyKit");
	public static boolean enabled = true;

	public static void initialize() {

	}

	private static int count = 0; 
	private static int total = 0;
	
	public ProxyKitRunner proxyServer = null;
	
	public static void main(String[] args) {
		new ProxyKit().start();
	}

	public static void registerShutdownHook() throws Exception {
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
			}
		});
	}

	/**
	 * 加载配置信息。
	 */
	public boolean loadSettings() {
		// The properties are already loaded by ProxyManager's static initializer, so this call
		// only triggers that load if it has not yet run. The returned value is ignored and the
		// method always reports true.
		ProxyManager.getProperties();
		return true;
	}

	private Thread thread;

	@Override
	public void run() {
		// Services must be started before statuses are queried, because getServiceStatuses marks
		// code 1 only for servers already in the running list. A failure in the status query is
		// printed and the thread then ends normally.
		loadSettings();
		ProxyManager.startAutoStartServices();
		try {
			ProxyManager.getServiceStatuses();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void start() {
		// The null check keeps repeated start() calls on one object from starting run() twice.
		// Each call still creates and starts another ProxyKitRunner.
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}

		try {
			// The delay lets the services thread get ahead before the runner starts, but nothing
			// joins that thread, so the two can still overlap. An interrupt just shortens the
			// wait.
			Thread.sleep(2000);
		} catch (Exception e) {
		}

		proxyServer = new ProxyKitRunner();
		new Thread(proxyServer).start();
	}
	
	public static boolean started = false;

	private static Vector queue = null;

	public static Vector pending = null;

	private static Vector items = null;

	private static Properties settings = null;

	private static Vector entries = null;

	protected static int counter = 0;

	private static String pathName = null;

	public static String address = "";

	public static String defaultAddress = "";

	private static final int limit = 20;
}
