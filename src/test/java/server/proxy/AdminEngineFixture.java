package server.proxy;

import java.net.ServerSocket;

import app.proxy2.ProxyManager;
import app.proxy2.ProxyTestSupport;
import app.proxy2.runner.ProxyKitRunner;

/**
 * Starts the RMI admin engine once per test JVM (registry port 5858 is fixed),
 * as ProxyKit does, over the tests' proxy.properties with a template-only
 * http_proxy section that "start all" starts.
 */
public final class AdminEngineFixture {

	/**
	 * Guarded by the synchronized start(). Once true, later calls in the same JVM do nothing.
	 */
	private static boolean started;

	private AdminEngineFixture() {
	}

	public static synchronized void start() throws Exception {
		if (started)
			return;
		// Makes exported RMI stubs advertise the loopback address; set before the engine starts.
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		ProxyTestSupport.configure("main", "autoStartServices", "http_proxy");
		// Old http_proxy sections are removed before this one is added, so "start all" starts only
		// this instance.
		dropHttpProxy();
		ProxyTestSupport.configure("http_proxy", "serverName", "HTTP admin test", "listenAddr", "127.0.0.1",
				"listenPort", "" + freePort());
		new ProxyKitRunner().run();
		started = true;
	}

	/** takes the tests' http_proxy keys out again, so other proxy tests don't inherit them */
	public static synchronized void cleanUp() {
		// The service is stopped before its keys are removed.
		ProxyManager.stopService("http_proxy");
		ProxyManager.getProperties().remove("main.autoStartServices");
		dropHttpProxy();
		ProxyManager.loadConfig();
	}

	/** removes the http_proxy sections (other tests' instances too) from the file and the status list */
	private static void dropHttpProxy() {
		// This is a prefix match, so numbered sections such as http_proxy1 go too.
		ProxyManager.getProperties().keySet().removeIf(k -> k.toString().startsWith("http_proxy"));
		ProxyManager.listServiceNames().removeIf(n -> n.startsWith("http_proxy"));
		ProxyManager.saveConfig();
	}

	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
