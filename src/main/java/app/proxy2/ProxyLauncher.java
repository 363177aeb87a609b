/*
 * Command-line entry that starts only the transparent_udp_proxy service through ProxyManager.
 */
package app.proxy2;

public class ProxyLauncher {
    public static void main(String[] args) {
    	int i = 0;
    	ProxyManager.startService("transparent_udp_proxy");
    }
}
