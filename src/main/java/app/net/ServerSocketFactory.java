/*
 * Static helpers that open the proxy services' listening sockets, either plain or SSL, and
 * outgoing TCP connections with a connect timeout.
 */
package app.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Creates the listening sockets of the proxy services (plain, or SSL when
 * the service sets isSecurityToClient) and their outgoing connections.
 */
public class ServerSocketFactory {

	public static ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddress, boolean secure)
			throws IOException {
		if (secure) {
			// The default SSL factory uses the JVM's default SSL context, including its keystore
			// settings.
			return SSLServerSocketFactory.getDefault().createServerSocket(port, backlog, bindAddress);
		}
		return new ServerSocket(port, backlog, bindAddress);
	}

	public static ServerSocket createServerSocket(int port, int backlog, boolean secure) throws IOException {
		// A null bind address listens on all local addresses.
		return createServerSocket(port, backlog, null, secure);
	}

	public static ServerSocket createServerSocket(int port, InetAddress bindAddress) throws IOException {
		// This overload is always plain and always uses a backlog of 50.
		return new ServerSocket(port, 50, bindAddress);
	}

	public static Socket createSocket(String host, int port, int timeout) throws IOException {
		Socket socket = new Socket();
		// timeout is in milliseconds; 0 waits without limit. A failed or timed-out connect throws
		// IOException.
		socket.connect(new InetSocketAddress(host, port), timeout);
		return socket;
	}
}
