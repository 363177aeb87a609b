/*
 * Implements the UDP version of the proxy server. `run` dispatches on the slave flag: listeners go
 * through `listenLoop` and slaves through `runRelay`. `listenLoop` binds one datagram socket per
 * filtered address through `initSockets`/`loadAddressList`, then repeatedly polls every socket in
 * `receiveDatagram`, pausing during the configured pause intervals. Each received packet records
 * the client endpoint and the socket it arrived on, and `sendBytesRange` uses both to send
 * replies. `touch` and `sessionTimeout` track idle time for session expiry. `onShutdown` and
 * `onInit` share the `owner` lock to close sockets.
 */
package app.config;

import app.net.ChannelOptions;

import ixsano.ChannelException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import app.admin.util.HostEntry;

/**
 * UDP监听服务器。
 *
 */
public class UdpServer extends IpFilterServer {

	protected int clientBufferSize;
	/**
	 * Milliseconds since the epoch, set by `touch` on each receive or send.
	 */
	protected long lastActivityTime;
	protected DatagramPacket pendingPacket;
	protected DatagramPacket lastPacket;
	/**
	 * Socket read timeout in milliseconds, divided across all bound sockets when more than one is
	 * bound.
	 */
	protected int listenTimeout;
	protected int udpBufferSize;
	protected int maxClients;
	protected DatagramSocket listenSocket;
	protected int datagramPort;
	/**
	 * The socket that most recently received a packet, which `sendBytesRange` uses to send
	 * replies.
	 */
	protected DatagramSocket currentSocket ;
	/**
	 * Measured in seconds; `getRemainingSessionTime` converts it to milliseconds.
	 */
	protected long sessionTimeout;
	protected DatagramPacket receivePacket;
	protected byte tempBuffer[];
	protected InetAddress clientEndpointAddress;

	public UdpServer() {
		super();
		receivePacket = null;
		tempBuffer = null;
		listenTimeout = 250;
		udpBufferSize = 8192;
		maxClients = 200;
		listenSocket = null;
		pendingPacket = null;
		lastPacket = null;
		lastActivityTime = 0L;
		sessionTimeout = 120L;
		clientBufferSize = 8192;
		clientEndpointAddress = null;
		currentSocket = null;
		datagramPort = 0;
	}

	/**
	 * 使用指定的Hashtable的数据来更新UDP服务器对象的设置。
	 *
	 */
	@Override
	public void updateFromTable(Hashtable data) {
		super.updateFromTable(data);
		listenTimeout = getInt(data, "ListenTimeout", listenTimeout);
		clientBufferSize = getInt(data, "ClientBufferSize", clientBufferSize);
		sessionTimeout = getLong(data, "SessionTimeout", sessionTimeout);
	}

	/**
	 * 停止这台UDP服务器并关闭其socket。
	 *
	 */
	@Override
	public void onShutdown() {
		synchronized (owner) {
			// Returning early once nothing is listening makes repeated shutdown calls no-ops.
			if (!isListening())
				return;
			super.onShutdown();
			if (listenSocket != null)
				listenSocket.close();
			listenSocket = null;
			pendingPacket = null;
			lastPacket = null;
			// A listener closes all its bound sockets, which empties `serverSockets` and ends
			// `listenLoop`.
			if (isListener())
				onInit();
			return;
		}
	}

	@Override
	protected void onInit() {
		synchronized (owner) {
			// Closes every bound socket, then clears the list so that `isListening` reports false.
			Enumeration connectors = serverSockets.elements();
			DatagramSocket connector = null;
			if (connectors == null)
				return;
			while (connectors.hasMoreElements()) {
				connector = (DatagramSocket) connectors.nextElement();
				if (connector != null)
					connector.close();
			}

			serverSockets.removeAllElements();
			if (currentSocket != null) {
				currentSocket.close();
				currentSocket = null;
			}
		}
	}

	@Override
	protected Vector loadAddressList(ChannelOptions ctx) throws IOException,
			BindException {
		// Each call starts a fresh list, discarding any previously bound sockets.
		serverSockets = new Vector(1, 1);
		int socketCount;
		Enumeration addresses;
		if (ctx == null || ctx.isEmpty()) {
			socketCount = 1;
			addresses = null;
		} else {
			addresses = ctx.elements();
			socketCount = ctx.size();
		}
		if (socketCount <= 0)
			socketCount = 1;
		// The timeout is split so that one sweep over all sockets takes about `listenTimeout`; for
		// example, 250 ms over 3 addresses gives 83 ms per socket, and the result is never below 1
		// ms.
		int dt = listenTimeout / socketCount;
		if (dt < 1)
			dt = 1;
		if (addresses != null) {
			while (addresses.hasMoreElements()) {
				InetAddress addr = ((HostEntry) addresses.nextElement())
						.getAddress();
				try {
					currentSocket = new DatagramSocket(listenPort, addr);
					currentSocket.setSoTimeout(dt);
					serverSockets.addElement(currentSocket);
					log.info((new StringBuilder()).append(serverName)
							.append(": listening at ").append(addr.toString())
							.append(":").append(listenPort).toString());
					// With port 0, the first bind picks an ephemeral port, and later addresses
					// then bind that same port.
					if (listenPort == 0)
						listenPort = currentSocket.getLocalPort();
				} catch (BindException e) {
					
					errorMessage = (new StringBuilder())
							.append(serverName)
							.append(" : the port ")
							.append(listenPort)
							.append(" at ")
							.append(addr.getHostAddress())
							.append(
									" is used or the address does not exist!")
							.toString();
					log.error(errorMessage, e);
				} catch (IOException e) {
					errorMessage = (new StringBuilder())
							.append(serverName)
							.append(" : binding on port ")
							.append(listenPort)
							.append(" at ")
							.append(addr.getHostAddress()).append(" error!")
							.toString();
					log.error((new StringBuilder()).append(errorMessage)
							.toString());
				}
			}

		}
		// If no address bound, or none was given, falls back to the wildcard address with the full
		// timeout; a failure here propagates to `listenLoop`.
		if (serverSockets.size() == 0) {
			currentSocket = new DatagramSocket(listenPort);
			currentSocket.setSoTimeout(listenTimeout);
			serverSockets.addElement(currentSocket);
		}
		if (listenPort == 0) {
			listenPort = currentSocket.getLocalPort();
			}
		return serverSockets;
	}

	protected void listenLoop() {
		try {
			initSockets();
		} catch (BindException e1) {
			onError(" is not started : The Port " + listenPort
					+ " is used!");
			log.error((new StringBuilder()).append(serverName)
					.append(":  The port ").append(listenPort)
					.append(" is used!").toString());
			return;
		} catch (IOException e2) {
			onError(".DoListeningServer() ERROR : " + e2.getMessage());
			return;
		}
		onStatus(" : Started and listening at Port " + listenPort);
		log.info((new StringBuilder()).append(serverName)
				.append(": listening at ").append(listenPort).toString());
		// 进入停顿时间段时暂停接收，离开后恢复
		for (; isListening(); Thread.yield())
			if (!isPaused()) {
				receiveDatagram();
				// The pause window is checked after each full sweep, so pausing takes effect
				// within about one `listenTimeout`.
				if (pauseIntervals.isActiveNow(System.currentTimeMillis()))
					setPaused(true);
			} else {
				// Stays paused while an interval is active or the server is stopped; otherwise
				// receiving resumes.
				if (pauseIntervals.isActiveNow(System.currentTimeMillis())
						|| isStopped())
					continue;
				setPaused(false);
			}

	}

	protected void onIdle() {
	}

	@Override
	public String getAddressString() {
		if (clientEndpointAddress != null)
			return (new StringBuilder()).append(clientEndpointAddress.toString())
					.append(':').append(clientPort).toString();
		else
			return "NA:NA";
	}

	public DatagramSocket getCurrentSocket() {
		return currentSocket;
	}

	public long getRemainingSessionTime() {
		long now = System.currentTimeMillis();
		// For example, with `lastActivityTime` at T and a timeout of 120 s, the result is T +
		// 120000 − now; it is negative before any activity, because the last activity time starts
		// at 0.
		return (lastActivityTime + sessionTimeout * 1000L) - now;
	}

	@Override
	public String getRemoteAddressString() {
		if (remoteAddress != null)
			return (new StringBuilder()).append(remoteAddress.toString())
					.append(':').append(remotePort).toString();
		else
			return "NA:NA";
	}

	public int getMaxClients() {
		return maxClients;
	}

	@Override
	public String getType() {
		return "UDP Server";
	}

	public boolean isListening() {
		// Slaves depend on `listenSocket`, while listeners depend on having at least one bound
		// socket.
		if (isRunning())
			return listenSocket != null;
		if (serverSockets == null)
			return false;
		else
			return serverSockets.size() > 0;
	}

	protected void receiveDatagram() {
		Enumeration connectors = serverSockets.elements();
		if (connectors == null) {
			return;
		}
		while(connectors.hasMoreElements()){
			try {
				// Remembering the receiving socket makes replies leave from the address the client
				// contacted.
				currentSocket = (DatagramSocket) connectors.nextElement();
				currentSocket.receive(receivePacket);
				inputBuffer = receivePacket.getData();
				inputLength = receivePacket.getLength();
				clientEndpointAddress = receivePacket.getAddress();
				clientPort = datagramPort = receivePacket.getPort();
				// A blocked sender ends the sweep immediately: its packet is not counted and the
				// remaining sockets wait until the next sweep.
				if (isAddressBlocked(clientEndpointAddress)) {
					return;
				}
				countOutbound();
				touch();
			} catch (InterruptedIOException e) {
			} catch (ChannelException sfe) {
				touch();
			} catch (Exception e) {
				log.error((new StringBuilder()).append(serverName)
						.append(": ").append(e.getMessage()).toString());
				// Any other failure shuts the server down, which clears the sockets and ends
				// `listenLoop`.
				onShutdown();
			}
		}
		
	}

	/**
	 * 记录一个数据包。
	 * @param addr 数据包的源地址
	 * @param port 数据包的源端口
	 * @param target 数据包的目的地址
	 * @param targetPort 数据包的目的端口
	 * @param buffer 数据包所包含的数据
	 * @param length 数据包所包含的数据的长度
	 */
	public void logDatagram(InetAddress addr, int port, InetAddress target,
			int targetPort, byte[] buffer, int length) {
		String source = "NA";
		String destination = "NA";
		if (addr != null)
			source = addr.toString();
		if (target != null)
			destination = target.toString();
		if (log.isDebugEnabled())
			log.debug((new StringBuilder()).append(serverName)
					.append(": datagram from ").append(source).append("/")
					.append(port).append(" to ").append(destination)
					.append("/").append(targetPort).toString());
	}

	protected DatagramPacket createReceivePacket() {
		// The packet writes directly into `inputBuffer`, so every receive overwrites the previous
		// datagram.
		if (inputBuffer == null)
			inputBuffer = new byte[clientBufferSize];
		return new DatagramPacket(inputBuffer, inputBuffer.length);
	}

	public void countOutbound() throws ChannelException {
		// Adds the received datagram length to the `bytesSent` counter.
		addBytesSentCount(inputLength);
	}

	/**
	 * 初始化UDP服务器的参数。
	 * @throws ConfigException 配置信息解析错误。
	 */
	@Override
	public void initSettings() throws ConfigException {
		super.initSettings();
		listenTimeout = getInt("listenTimeout", listenTimeout);
		if (listenTimeout <= 0) {
			log.error((new StringBuilder()).append(serverName)
					.append(": Set listen timeout value error, use default value").toString());
			listenTimeout = 250;
		}
		clientBufferSize = getInt("clientBufferSize",
				clientBufferSize);
		if (clientBufferSize <= 0) {
			log.error((new StringBuilder()).append(serverName)
					.append(": Set datagram size error, use default value").toString());
			// This fallback size (2048) differs from the constructor default of 8192.
			clientBufferSize = 2048;
		}
		String relayTimeoutStr = getString("relayTimeout",
				"0");
		// A non-numeric value throws `NumberFormatException`; zero or a negative value falls back
		// to 120 seconds.
		int relayTimeoutInt = Integer.parseInt(relayTimeoutStr);
		if (relayTimeoutInt > 0)
			sessionTimeout = relayTimeoutInt;
		else {
			log.error((new StringBuilder()).append(serverName)
					.append(": Set relay timeout error, use default value").toString());
			sessionTimeout = 120L;
		}
	}

	public void countIncoming() throws ChannelException {
		// Adds `outputLength` to the `bytesReceived` counter.
		addBytesReceived(outputLength);
	}

	protected void initSockets() throws IOException, BindException {
		serverSockets = loadAddressList(listenFilter);
		if (serverSockets.size() <= 0) {
			log.error((new StringBuilder()).append(serverName)
					.append(": cann't create listen datagram socket").toString());
			throw new IOException("cann't create listen datagram socket");
		} else {
			// The receive packet is created only after binding succeeds, so it must exist before
			// `receiveDatagram` runs.
			receivePacket = createReceivePacket();
			return;
		}
	}

	protected void runRelay() {
	}

	public boolean isSessionExpired() {
		return getRemainingSessionTime() <= 0L;
	}

	public void touch() {
		lastActivityTime = System.currentTimeMillis();
	}

	@Override
	public void run() {
		// Makes this instance the lock used by `onShutdown` and `onInit`.
		setOwner(this);
		if (!isRunning())
			listenLoop();
		else
			runRelay();
	}

	@Override
	public synchronized boolean sendBytesRange(byte[] buffer, int offset,
			int length) throws IOException {
		if (buffer == null) {
			log.error((new StringBuilder()).append(serverName)
					.append(": Null buffer error").toString());
			return false;
		}
		if (clientEndpointAddress == null) {
			log.error((new StringBuilder()).append(serverName)
					.append(": client ip is null").toString());
			return false;
		}
		if (clientPort == 0) {
			log.error((new StringBuilder()).append(serverName)
					.append(": client port is zore").toString());
			return false;
		}
		if (currentSocket == null) {
			log.error((new StringBuilder()).append(serverName)
					.append(": socket is null").toString());
			return false;
		}
		if (offset < 0) {
			return false;
		}
		// The length is clipped to fit the buffer; for example, a buffer of 100 bytes with offset
		// 90 and length 20 sends 10 bytes.
		if (offset + length > buffer.length) {
			length = buffer.length - offset;
		}
		sendLength = length;
		// Copies into a new array so that the stored `sendBuffer` holds exactly the bytes sent.
		sendBuffer = new byte[length];
		System.arraycopy(buffer, offset, sendBuffer, 0, length);
		DatagramPacket packet = new DatagramPacket(sendBuffer, sendLength,
				clientEndpointAddress, clientPort);
		try {
			currentSocket.send(packet);
		} catch (IOException e) {
			log.error((new StringBuilder()).append(serverName)
					.append(": ").append(e.getMessage()).toString(), e);
			return false;
		}
		// A successful send counts as activity and extends the session.
		touch();
		return true;
	}

	public synchronized void setClientEndpoint(InetAddress remote, int port) {
		// A null address or a non-positive port is ignored, leaving the previous endpoint in
		// place.
		if (remote != null && port > 0) {
			clientEndpointAddress = remote;
			clientPort = port;
		}
	}

	public void setCurrentSocket(DatagramSocket socket) {
		currentSocket = socket;
	}

	/**
	 * 保存UDP服务器对象的设置。
	 */
	@Override
	public void saveSettings() {
		super.saveSettings();
		setLong("listenTimeout", listenTimeout);
		setLong("clientBufferSize", clientBufferSize);
		// Written under "relayTimeout", the same key `initSettings` reads, so the value persists
		// across restarts.
		setLong("relayTimeout", sessionTimeout);
	}

}
