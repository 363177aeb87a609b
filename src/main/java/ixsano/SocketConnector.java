package ixsano;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Makes the TCP or TLS sockets of {@link IxsaNo}. TLS uses JSSE's standard settings: the key
 * (server) from javax.net.ssl.keyStore / keyStorePassword / keyStoreType, the trusted
 * certificates from javax.net.ssl.trustStore (JSSE's default trust). They are read when the
 * first TLS socket is made and again after {@link #reset()}.
 */
public class SocketConnector {

	private static final int CONNECT_TIMEOUT = 10000;

	private static final SocketConnector instance = new SocketConnector();

	private SSLContext sslContext = null;

	public static SocketConnector getInstance() {
		return instance;
	}

	public Socket createSocket(InetAddress address, int port, boolean secure) throws IOException {
		Socket socket;
		try {
			socket = secure ? context().getSocketFactory().createSocket() : new Socket();
		} catch (GeneralSecurityException e) {
			throw new IOException("TLS is not available: " + e, e);
		}
		try {
			socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT);
		} catch (IOException e) {
			socket.close();
			throw e;
		}
		return socket;
	}

	public ServerSocket createServerSocket(int port, boolean secure) throws IOException {
		if (!secure)
			return new ServerSocket(port);
		try {
			return context().getServerSocketFactory().createServerSocket(port);
		} catch (GeneralSecurityException e) {
			throw new IOException("TLS is not available: " + e, e);
		}
	}

	/** forgets the TLS settings read so far */
	public synchronized void reset() {
		sslContext = null;
	}

	private synchronized SSLContext context() throws GeneralSecurityException, IOException {
		if (sslContext == null) {
			KeyManager[] keyManagers = null;
			String keyStore = System.getProperty("javax.net.ssl.keyStore");
			if (keyStore != null && !keyStore.equals("")) {
				char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
				KeyStore store = KeyStore.getInstance(System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType()));
				try (InputStream in = new FileInputStream(keyStore)) {
					store.load(in, password);
				}
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(store, password);
				keyManagers = kmf.getKeyManagers();
			}
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keyManagers, null, null);
			sslContext = context;
		}
		return sslContext;
	}
}
