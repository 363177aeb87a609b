/*
 * Relays one FTP data transfer between a client that connects to a local listening socket and a
 * remote data port. configure stores the local address and port (0 lets the system pick one), the
 * remote target and the section's deny list and host filter, and then calls startServer. run
 * checks the remote target, waits for a single client, connects to the remote, and then reads from
 * the client until either socket is gone. loadAddressList binds the listening socket and replaces
 * a port of 0 with the assigned one, which getPort reports to the control-channel handler.
 */
package app.proxy.session;

import app.config.ConfigException;

import ixsano.ChannelException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.Vector;

import app.net.ChannelOptions;
import app.net.ClientSocketFactory;
import app.net.DenyList;
import app.net.ServerSocketFactory;

class FtpDataConnection extends RemoteRelayHandler {
	/**
	 * The socket waiting for the one client. It is set to null once closed, which also ends the
	 * accept loop.
	 */
	ServerSocket listenSocket = null;
	
	public FtpDataConnection() {
		super();
		slave = true;
	}

	public void configure(String localAddr, int localPort, String remoteHost, int remotePort,
			String sectionName, Properties properties) {
		this.serverName = "FTP Data Connection";
		this.configSection = sectionName;
		this.properties = properties;

		this.host = localAddr;
		this.listenPort = localPort;
		this.remoteHost = remoteHost;
		this.remotePort = remotePort;
		denyList = new DenyList();
		denyList.loadFromProperties(configSection, properties);
		hostFilter = new ClientSocketFactory();
		hostFilter.loadFromProperties(configSection, properties);
		slave = true;
		// Called last because run and loadAddressList read every field set above.
		this.startServer();
	}

	/**
	 * This returns the configured port (0 from the FTP handler) until loadAddressList records the
	 * bound port, so callers poll until it is non-zero.
	 */
	public int getPort() {
		return listenPort;
	}

	/**
	 * This connection is set up only through configure, so both configuration entry points refuse.
	 */
	public void init(Properties properties, String section) throws ConfigException {
		throw new ConfigException("This method should not be called");
	}

	public void initSettings() throws ConfigException {
		throw new ConfigException("This method should not be called");
	}

	public void run() {
		this.setOwner(this);
		// An invalid target skips accepting and connecting and goes straight to shutdown.
		if (!isRemoteValid()) {
			// failed attempt to spawn
		} else {
			acceptClient();
			if (log.isDebugEnabled())
				log.debug(getName() + ": ftp data session accept client requestion");
			if (connectToRemote()) {
				relayData();
			}
		}
		onShutdown();
	}

	/**
	 * The host must be non-null and non-empty, and the port non-zero. Any other port value passes.
	 */
	public boolean isRemoteValid() {
		if (remoteHost == null) {
			log.error(getName() + ": remote host is null");
			return false;
		} else if (remoteHost.length() == 0) {
			log.error(getName() + ": remote host is zero");
			return false;
		} else if (remotePort == 0) {
			log.error(getName() + ": remote port is 0");
			return false;
		} else {
			return true;
		}
	}
	@Override
	public void onShutdown() {
		// The listening socket is closed first, so a thread blocked in accept fails out and then
		// finds listenSocket null.
		closeServerSocket();
		super.onShutdown();
	}

	protected void closeServerSocket() {
		if (listenSocket != null) {
			try {
				listenSocket.close();
			} catch (IOException e2) {
			}
			listenSocket = null;
		}
	}

	protected Vector loadAddressList(ChannelOptions options) throws IOException, BindException
	{	
		this.listenSocket = ServerSocketFactory.createServerSocket(this.listenPort, this.getBindAddress());	
		// For example, a port of 0 that the system binds as 50123 makes listenPort 50123, which
		// getPort then reports.
		if (this.listenPort == 0) {
			this.listenPort = listenSocket.getLocalPort();
		}
		if (log.isDebugEnabled())
			log.debug(getName() + ": " + listenSocket.getInetAddress() + "/" + listenPort);
		// Each accept waits at most listenTimeout ms and then throws SocketTimeoutException, an
		// InterruptedIOException, which the accept loop ignores and retries.
		listenSocket.setSoTimeout(listenTimeout);
		return null;
	}
	protected void acceptClient() {
		listenFilter.setEnabled(true);
		try {
			this.bindServerSockets();
		} catch (java.net.BindException e1) {
			started = false;
			log.error(getName() + ": the port " + listenPort + " is useed", e1);
			this.onShutdown();
		} catch (IOException e1) {
			log.error(e1);
			this.onShutdown();
		}
		// Only the first client to connect is taken. The loop also ends if shutdown cleared
		// listenSocket.
		while (clientSocket == null && listenSocket != null) {						
			try {
				if (log.isDebugEnabled()) log.debug(getName() + ": Ready to accept");
				clientSocket = listenSocket.accept();
				clientAddress = clientSocket.getInetAddress();
				clientPort = clientSocket.getPort();
			} catch (InterruptedIOException ioe) { 		
			} catch (Exception e) {
				log.error(e, e);							
				this.onShutdown();
			}
			Thread.yield();
		}
	}
	
	/**
	 * connection to remote server
	 * */
	protected boolean connectToRemote() {
		
		try {
			// the client's streams first: connectTo starts the relay of the server's data to them
			setupClient();
			connectTo(remoteHost,remotePort);
			return true;
		} catch (IOException e) {
			log.error(e, e);
			this.onShutdown();
			return false;
		} catch (ChannelException ce) {
			this.onShutdown();
			return false;
		}
	}
	/**
	 * write data to remote server
	 * */
	protected void relayData() {
		// Both sockets are cleared by shutdown, so the loop ends after any failure.
		while (clientSocket != null && serverSocket != null) {
			readFromClient();
			Thread.yield();
		}
	}

	@Override
	public void processReceived() throws ChannelException {
		// With no server stream yet, the client bytes stay buffered and inputLength is not reset.
		if (serverOutput == null)
			return;
		if (inputLength <= 0)
			return;
		super.processReceived();
		try {
			this.receiveBytes(inputBuffer, inputLength);
			inputLength = 0;
		} catch (IOException e) {
			log.error( e, e);
			this.onShutdown();
		}
	
	}
	@Override
	public void sendBuffered() throws ChannelException {
		if (clientOutput == null)
			return;
		if (outputLength <= 0)
			return;
		super.sendBuffered();
		try {
			this.sendBytes(outputBuffer, outputLength);
			outputLength = 0;
		} catch (IOException e) {
			log.error( e, e);
			this.onShutdown();
		}		
	}
}
