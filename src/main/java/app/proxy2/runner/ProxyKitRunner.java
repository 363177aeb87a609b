package app.proxy2.runner;

import server.proxy.ProxyServerLauncher;

/**
 * Started by ProxyKit: hosts the RMI admin engine in the proxy engine's JVM.
 */
public class ProxyKitRunner implements Runnable {

	@Override
	public void run() {
		ProxyServerLauncher.startServer();
	}

}
