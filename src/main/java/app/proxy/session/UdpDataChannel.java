/*
 * Relays UDP datagrams between a client and a server through two local sockets. Datagrams received
 * on the data socket are sent from the control socket to the server address and port. Datagrams
 * received on the control socket are sent from the data socket to the client address and port.
 * Endpoints and ports are set through setEndpoints and the port setters; run then checks them,
 * binds any missing socket, and alternates short timed receives on the two sockets. Shutdown
 * closes and nulls both sockets, which makes isListening false and ends the loop.
 */
package app.proxy.session;

import app.config.ConfigException;

import ixsano.ChannelException;

import app.config.UdpServer;
import app.net.ChannelOptions;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.Vector;

public class UdpDataChannel extends UdpServer {
	/**
	 * Receive timeout in milliseconds, applied to both sockets each time loadAddressList runs; the
	 * constructor sets it to 10.
	 */
	public int timeoutMillis;
	/**
	 * The field initializer runs before the constructor body, so the buffers created there are
	 * 4096 bytes.
	 */
	public int bufferSize = 4096;

	protected String clientHost = "";
	protected String serverHost = "";

	/**
	 * Client-facing socket bound to listenPort: it receives from the client and sends to
	 * clientAddress and clientPort.
	 */
	protected DatagramSocket dataSocket = null;
	/**
	 * Server-facing socket bound to controlPort: it receives from the server and sends to
	 * remoteAddress and remotePort.
	 */
	protected DatagramSocket controlSocket = null;

	protected DatagramPacket dataPacket = null;
	protected DatagramPacket controlPacket = null;
	protected DatagramPacket pendingPacket = null;
	/**
	 * Zero lets the system pick the control port, which loadAddressList then writes back here.
	 */
	protected int controlPort = 0;

	/**
	 * True only between a successful openChannel in run and the next onShutdown.
	 */
	protected boolean receiving = false;

	// =========================================================	
	public UdpDataChannel() {
		udpBufferSize = bufferSize;
		rxBufferCapacity = bufferSize;
		
		// Receives write straight into these buffers, so DatagramSocket.receive cuts any datagram
		// longer than bufferSize to that size.
		inputBuffer = new byte[bufferSize];
		outputBuffer = new byte[bufferSize];
		

		timeoutMillis = 10;
		registerSlave();
	}


	// =========================================================
	
	public void pollDataSocket() {
		if (!isListening()) return;
		
		try {
			// Blocks for at most timeoutMillis; a timeout raises SocketTimeoutException, an
			// InterruptedIOException, which the first catch swallows so the loop can poll the
			// other socket.
			dataSocket.receive(dataPacket);
			// getData returns the array the packet was built on, and getLength is this datagram's
			// size, e.g. 512 for a 512-byte datagram in the 4096-byte buffer.
			inputBuffer = dataPacket.getData();
			inputLength = dataPacket.getLength();
			countOutbound();
			// A fresh packet is needed because receive shrinks a packet's length to the last
			// datagram; reusing it would cut a later 1000-byte datagram to 512 bytes.
			dataPacket = newDataPacket();
		} catch(InterruptedIOException e) { 
			// ignore, timeout, just if nothing comes
		} catch(IOException e) {
			log.error(serverName + ": " + e.getMessage());
			// Any I/O error other than a timeout closes both sockets and so ends receiveLoop,
			// while a ChannelException is only logged and polling goes on.
			onShutdown();
		} catch(ChannelException e) {
			log.error(serverName + ": " + e.getMessage());
		}
	}

	// =========================================================
	public void pollControlSocket() {
		if (!isListening()) return;
		
		try {
			controlSocket.receive(controlPacket);
			// Mirrors the data side: the server's datagram lands in outputBuffer, and
			// countIncoming sends it to the client through the data socket.
			outputBuffer = controlPacket.getData();
			outputLength = controlPacket.getLength();
			countIncoming();
			controlPacket = newControlPacket();
		} catch(InterruptedIOException e) { 
			// ignore, timeout
		} catch(IOException e) {
			log.error(serverName + ": " + e.getMessage());
			onShutdown();
		} catch(ChannelException e) {
			log.error(serverName + ": " + e.getMessage());
		}
	}
	
	// =========================================================
	@Override
	public void onShutdown() {
		super.onShutdown();
		setReceiving(false);
		// Closing the sockets here is what makes isListening false and stops receiveLoop.
		onInit();
	}

	// =========================================================
	@Override
	protected void onInit() {
		// Closing before nulling releases the bound ports, so a later openChannel can bind them
		// again.
		if (dataSocket != null) dataSocket.close();
		if (controlSocket != null) controlSocket.close();
		dataSocket = null;
		controlSocket = null;
		
	}
	
	// =========================================================
	public void setEndpoints(String clientHost, int clientPort, 
							 String serverHost, int remotePort) {
		this.serverName = "UDP Data Channel";
		
		this.clientHost = clientHost;
		this.clientPort = clientPort;
		this.serverHost = serverHost;
		this.remotePort = remotePort;
				
		// Lookup failures leave the current address unchanged; checkParameters resolves both names
		// again and fails there instead.
		try {
			clientAddress = InetAddress.getByName(this.clientHost);
		} catch (UnknownHostException e) { }
		
		try {
			remoteAddress = InetAddress.getByName(this.serverHost);
		} catch (UnknownHostException e) { }
		
		registerSlave();
	}

	// =========================================================
	@Override
	protected Vector loadAddressList(ChannelOptions options) 
			throws IOException, BindException {

		// Sockets are created only when absent, so one set through setOwnerSocket or
		// setControlSocket is kept as is.
		if (dataSocket == null) {
			// creates the socket
			dataSocket = new DatagramSocket(listenPort);
			
			// if listen port is zero 
			if (listenPort == 0) {
				// sets the listen port to the chosen port
				listenPort = dataSocket.getLocalPort();
			}
		}
		
		// This is set on every call, including for sockets set from outside, so each receive in
		// the poll loop returns within timeoutMillis.
		dataSocket.setSoTimeout(timeoutMillis);
		
		if (controlSocket == null) {
			// creates the control socket
			controlSocket = new DatagramSocket(controlPort);
			
			if (controlPort == 0) {
				// sets the control port to the chosen port
				controlPort = controlSocket.getLocalPort();
			}
		}

		controlSocket.setSoTimeout(timeoutMillis);

		// The options are not read and no list is built; openChannel only uses the binding side
		// effect.
		return null;
		
	}

	
	// =========================================================
	public DatagramSocket getDataSocket() { return dataSocket; }
	
	// =========================================================
	public DatagramSocket getControlSocket() { return controlSocket; }

	// =========================================================
	public int getDataLocalPort() { return dataSocket == null ? 0 : dataSocket.getLocalPort(); }

	// =========================================================
	public int getControlLocalPort() { return controlSocket == null ? 0 : controlSocket.getLocalPort(); }
	
	// =========================================================
	@Override
	public boolean isListening() { 
		synchronized(owner) {
			// Both sockets must exist; the lock is on owner, which run sets to this instance.
			return (controlSocket != null) && (dataSocket != null);
		}
	}
	
	// =========================================================
	public boolean checkParameters() {
		// verifies host parameter
		if ((clientHost == null) || (clientHost.equals(""))) { 
			// Checks run in a fixed order and stop at the first failure with one log line; zero
			// ports are refused because both forwarding targets need a real port.
			log.error(serverName + ": " + "Invalid remote host"); return false; 
		}
		
		// verifies port parameter
		if (clientPort == 0) {
			log.error(serverName + ": client port is zero");
			return false;
		}

		// verifies host parameter
		if ((serverHost == null) || ("".equals(serverHost))) { 
			log.error(serverName + ": remote host error"); return false; 
		}

		// verifies port parameter
		if (remotePort == 0) {
			log.error(serverName + ": remote port is zero");
			return false;
		}
		
		// gets the remote server ip address
		try {
			remoteAddress = InetAddress.getByName(serverHost);
		} catch (UnknownHostException e) {
			log.error(serverName + ": " + e.getMessage()); return false;
		}

		// gets the remote client ip address
		try {
			clientAddress = InetAddress.getByName(clientHost);
		} catch (UnknownHostException e) {
			log.error(serverName + ": " + e.getMessage()); return false;
		}
		
		return true;
	}
	
	// =========================================================
	public boolean isReceiving() { return receiving; }
	
	// =========================================================
	public void setConfig(Properties config, String prefix) throws ConfigException {
		 // Configuration goes through setEndpoints and the port setters; this path always throws.
		 throw new ConfigException("This method should not be called");
	}
	
	// =========================================================
	protected DatagramPacket newDataPacket() {
		
		// Wraps the whole current inputBuffer, so the next receive can fill it to full length.
		return new DatagramPacket(inputBuffer, inputBuffer.length);
	}
	
	// =========================================================
	protected DatagramPacket createPacket(byte[] buffer, int length, 
			InetAddress address, int port) {
		DatagramPacket packet = null;
		packet = new DatagramPacket(buffer, length, address, port);
		return packet;
	}
	
	// =========================================================
	protected DatagramPacket newControlPacket() {
		return new DatagramPacket(outputBuffer, outputBuffer.length);
	}
	
	// =========================================================
	@Override
	public void countOutbound() throws ChannelException {
		// Zero-length datagrams are neither counted nor forwarded.
		if (inputLength <= 0) return;
		
		super.countOutbound();

		try {
			// Sends inputBuffer from 0 to inputLength to the server via the control socket;
			// inputLength is cleared even if this returns false, so a refused datagram is not
			// retried.
			receiveBytesRange(inputBuffer, 0, inputLength);
			inputLength = 0;
		} catch (IOException e) {
			log.error(serverName + ": " + e.getMessage());
			onShutdown();
		}
	}
	
	// =========================================================
	@Override
	public void initSettings() throws ConfigException {
		 throw new ConfigException("This method should not be called");
	}

	// =========================================================
	@Override
	public void countIncoming() throws ChannelException {
		if (outputLength <= 0) return;

		super.countIncoming();
		
		try {
			// Sends outputBuffer from 0 to outputLength to the client via the data socket.
			sendBytesRange(outputBuffer, 0, outputLength);
			outputLength = 0;
		} catch (IOException e) {
			log.error(serverName + ": " + e.getMessage());
			onShutdown();
		}
	}

	// =========================================================
	protected boolean openChannel() {
		
		try {
			// Passing null works because loadAddressList ignores its argument.
			loadAddressList(null);
		} catch(BindException e) {
			// BindException must be caught before IOException, its superclass; a bind failure also
			// clears startPaused.
			startPaused = false;
			log.error(serverName + ": " + e.getMessage());
			onShutdown();
			return false;
		} catch(IOException e) {
			log.error(serverName + ": " + e.getMessage());
			onShutdown();
			return false;
		}

		// Packets are created after binding and wrap the current buffers at full length.
		dataPacket = newDataPacket();
		controlPacket = newControlPacket();
		
		return true;
	}

	// =========================================================
	protected void receiveLoop() {
		// Alternating means a datagram on one socket may wait up to one timeoutMillis while the
		// other socket is polled.
		boolean toggle = true;
		while (isListening()) {
			if (toggle) pollDataSocket(); else pollControlSocket();
			toggle = !toggle;
			
			Thread.yield();
		}
	}

	// =========================================================
	@Override
	public void run() {
		// Must come first because isListening locks on owner.
		this.setOwner(this);
		
		if (checkParameters()) {
			if (openChannel()) {
				setReceiving(true);
				receiveLoop();
			}
		}
		
		// Runs on every exit path, including failed checks, so sockets opened by openChannel are
		// always closed.
		onShutdown();
	}
	
	// =========================================================
	@Override
	public synchronized boolean sendBytesRange(byte[] buffer, int offset,
			int length) throws IOException {
		
		// Synchronized so concurrent senders do not overwrite each other's sendBuffer and
		// sendLength.
		if (!isListening()) return false;

		
		if (buffer == null) {
			log.error(serverName + ": buffer is null");
			return false;
		}
		
		if (clientAddress == null) {
			log.error(serverName + ": client ip is null");
			return false;
		}
		
		if (clientPort == 0) {
			log.error(serverName + ": client port is zero");
			return false;
		}
		
		if (dataSocket == null) {
			log.error(serverName + ": socket is null");
			return false;
		}
		
		if (offset < 0) return false;
		// Clamps an overlong range: with a 4096-byte buffer, offset 100 and length 4096, length
		// becomes 3996.
		if (offset + length > buffer.length) { length = buffer.length - offset; }
		
		sendLength = length;
		// The datagram is sent from a fresh copy, independent of the caller's buffer.
		sendBuffer = new byte[length];

		System.arraycopy(buffer , offset, sendBuffer, 0, length);

		DatagramPacket packet = createPacket(sendBuffer, sendLength, clientAddress, clientPort);
		
		try {
			dataSocket.send(packet);
		} catch (IOException e) {
			// A failed send is logged and reported as false without shutting the channel down.
			log.error(serverName + ": " + e.getMessage());
			return false;
		}
		return true;
	}

	
	// =========================================================
	@Override
	public synchronized boolean receiveBytesRange(byte[] buffer, int offset,
			int length) throws IOException {

		// Sends the range to the server from the control socket, with the same checks, clamping
		// and copying as sendBytesRange.
		if (!isListening()) return false;

		if (buffer == null) {
			log.error(serverName + ": buffer is null");
			return false;
		}
		
		if (remoteAddress == null) {
			log.error(serverName + ": server ip is null");
			return false;
		}
		
		if (remotePort == 0) {
			log.error(serverName + ": server port is zero");
			return false;
		}
		
		if (controlSocket == null) {
			log.error(serverName + ": socket is null");
			return false;
		}
		
		if (offset < 0) return false;
		if (offset + length > buffer.length) { length = buffer.length - offset; }
		
		receiveLength = length;
		receiveBuffer = new byte[length];

		System.arraycopy(buffer , offset, receiveBuffer, 0, length);

		DatagramPacket packet = createPacket(receiveBuffer,
											 receiveLength,
											 remoteAddress,
											 remotePort);
		
		try {
			controlSocket.send(packet);
		} catch (IOException e) {
			log.error(serverName + ": " + e.getMessage());
			return false;
		}
		return true;
	}

	// =========================================================
	public void setOwnerSocket(DatagramSocket socket) {
		// listenPort is not updated; loadAddressList keeps this socket instead of binding a new
		// one.
		dataSocket = socket;
	}
	
	@Override
	public void setName(String name) {
		// A null name is ignored and the current name is kept.
		if (name == null) return;
		super.setName(name);
	}
	
	private void setReceiving(boolean value) {
		receiving = value;
		
	}
	
	public void setControlSocket(DatagramSocket socket) {
		controlSocket = socket;
	}
	
	public void setDataPort(int port) {
		// Takes effect at the next bind; zero asks for a system-chosen port, which is then stored
		// back here.
		listenPort = port;
		
	}
	
	public void setControlPort(int port) {
		this.controlPort = port;
	}
	
	@Override
	public void startServer() {
		super.startServer();
	}
	
	@Override
	public void stopServer() {
		// Closing the sockets before the base stop lets the poll loop see isListening false and
		// end.
		onShutdown();
		super.stopServer();
	}
	

	
}
