package app.proxy.session;

import ixsano.ChannelException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

import app.log.LogConfig;

/**
 * SOCKS4/4a request handling for one SocksHandler connection (CONNECT, BIND);
 * base of the SOCKS5 handler Socks5UdpRelay.
 */
public class SocksHandler2 {

	protected static Logger log = LogConfig.getLogger(SocksHandler2.class);
	static final byte[] REFUSE_RESPONSE = { 5, (byte) 0xFF };

	protected SocksHandler handler;
	String socksName = "SOCKS4";
	byte[] addressBuffer = new byte[4];
	byte[] portBytes = new byte[2];
	public byte socksVersion;
	public byte socksCommand;
	String errorMessage = "";
	InetAddress remoteAddress = null;
	InetAddress clientAddress = null;
	int remotePort = 0;
	int clientPort = 0;
	private String hostName = null;
	private int bufferSize = 2048;

	public SocksHandler2(SocksHandler handler) {
		this.handler = handler;
	}

	public void handleVersion(byte version) throws Exception {
		socksVersion = version;
	}

	/** SOCKS4: CD, DSTPORT, DSTIP, USERID NUL (4a: 0.0.0.x then host NUL) */
	public void readRequest() throws ChannelException, Exception {
		// Fields come in wire order; any read can throw when the client closes or the handler
		// stops.
		socksCommand = readByte();
		portBytes[0] = readByte();
		portBytes[1] = readByte();
		for (int i = 0; i < 4; i++)
			addressBuffer[i] = readByte();
		// Skips the USERID up to its NUL; its value is not kept.
		while (readByte() != 0)
			;
		// 0.0.0.x with x nonzero marks SOCKS4a: the host name follows the USERID and is resolved
		// here, not the address bytes.
		if (addressBuffer[0] == 0 && addressBuffer[1] == 0 && addressBuffer[2] == 0 && addressBuffer[3] != 0) {
			StringBuilder sb = new StringBuilder();
			byte b;
			while ((b = readByte()) != 0)
				sb.append((char) b);
			hostName = sb.toString();
		}
		// The error reply goes out before the throw, so the client gets an answer before the
		// session ends.
		if (!resolveDestination()) {
			sendErrorReply(getHostUnreachableCode());
			throw new ChannelException(socksName + " : Unknown Host/IP address '" + getDestinationString() + "'");
		}
	}

	/**
	 * A failed name lookup leaves remoteAddress null and keeps the name in errorMessage for the
	 * error text.
	 */
	public boolean resolveDestination() {
		if (hostName != null) {
			try {
				remoteAddress = InetAddress.getByName(hostName);
			} catch (UnknownHostException e) {
				errorMessage = hostName;
				remoteAddress = null;
			}
		} else {
			remoteAddress = parseIpv4(addressBuffer);
		}
		remotePort = toPort(portBytes[0], portBytes[1]);
		clientAddress = handler.getClientSocket().getInetAddress();
		clientPort = handler.getClientSocket().getPort();
		return remoteAddress != null && remotePort >= 0;
	}

	/**
	 * Retries on read timeouts, checking isActive each time, so a stopped handler ends the wait;
	 * end of stream ends the session.
	 */
	protected byte readByte() throws ChannelException, Exception {
		while (true) {
			if (!handler.isActive())
				throw new ChannelException("Interrupted reading from client");
			try {
				int data = handler.clientInput.read();
				if (data < 0)
					throw new ChannelException("client closed the connection");
				return (byte) data;
			} catch (InterruptedIOException e) {
				Thread.yield();
			}
		}
	}

	public InetAddress parseIpv4(byte[] address) {
		try {
			return InetAddress.getByAddress(new byte[] { address[0], address[1], address[2], address[3] });
		} catch (UnknownHostException e) {
			return null;
		}
	}

	/**
	 * Big-endian, unsigned: bytes 0x1F 0x90 give 8080.
	 */
	public int toPort(byte high, byte low) {
		return ((high & 0xFF) << 8) | (low & 0xFF);
	}

	public String formatByte(byte b) {
		return Integer.toString(b & 0xFF);
	}

	public String formatCommand(byte command) {
		if (command == getConnectCommandCode())
			return "CONNECT";
		if (command == getBindCommandCode())
			return "BIND";
		if (command == 3)
			return "UDP ASSOCIATE";
		return "UNKNOWN(" + formatByte(command) + ")";
	}

	public String getDestinationString() {
		String host = remoteAddress != null ? remoteAddress.getHostAddress() : errorMessage;
		return host + ":" + remotePort;
	}

	public byte getVersion() {
		return 4;
	}

	protected byte getSuccessCode() {
		return 90;
	}

	protected byte getHostUnreachableCode() {
		return 91;
	}

	protected byte getCommandUnsupportedCode() {
		return 91;
	}

	protected byte getConnectCommandCode() {
		return 1;
	}

	protected byte getBindCommandCode() {
		return 2;
	}

	protected byte getSocksVersionCode() {
		return 91;
	}

	/** SOCKS4 reply: VN 0, CD, DSTPORT, DSTIP */
	public void sendReply(byte code, InetAddress ip, int port) {
		// Byte 0 stays 0 (VN); with a null ip, DSTIP stays 0.0.0.0.
		byte[] reply = new byte[8];
		reply[1] = code;
		reply[2] = (byte) ((port >> 8) & 0xFF);
		reply[3] = (byte) (port & 0xFF);
		if (ip != null)
			System.arraycopy(ip.getAddress(), 0, reply, 4, 4);
		// A failed send is only logged; the caller goes on.
		try {
			handler.sendAllBytes(reply);
		} catch (IOException e) {
			log.error(handler.getName() + ": ", e);
		}
	}

	public void sendErrorReply(byte code) {
		sendReply(code, remoteAddress, remotePort);
	}

	public void refuseAuthentication(String reason) {
		log.warn(handler.getName() + ": refuse authentication: '" + reason + "'");
		sendErrorReply(getCommandUnsupportedCode());
		handler.onShutdown();
	}

	public void connect() throws ChannelException, Exception {
		try {
			// A connect failure gets an error reply to the client before the throw.
			handler.connectTo(remoteAddress.getHostAddress(), remotePort);
		} catch (IOException e) {
			sendErrorReply(getHostUnreachableCode());
			throw new ChannelException(handler.getName() + ": Can't connect to " + getDestinationString() + " - " + e.getMessage());
		}
		Socket server = handler.getServerSocket();
		if (server == null) {
			sendErrorReply(getHostUnreachableCode());
			throw new ChannelException(handler.getName() + ": Can't connect to " + getDestinationString());
		}
		// The reply carries the local end of the outgoing socket.
		sendReply(getSuccessCode(), server.getLocalAddress(), server.getLocalPort());
		relay();
	}

	public void bind() throws ChannelException, Exception {
		InetAddress local = getLocalAddress();
		// Port 0 takes any free port; backlog 1 because only the one incoming peer is accepted.
		ServerSocket listener = new ServerSocket(0, 1, local);
		Socket server;
		try {
			// BIND replies twice: first the listening address and port, then the peer that
			// connected.
			sendReply(getSuccessCode(), local, listener.getLocalPort());
			server = listener.accept();
		} finally {
			// The listener closes after the accept or on failure; only the accepted socket stays
			// open.
			listener.close();
		}
		sendReply(getSuccessCode(), server.getInetAddress(), server.getPort());
		handler.setServerSocket(server);
		handler.connectStreams();
		relay();
	}

	public void runUdpAssociate() throws IOException, ChannelException {
		sendErrorReply(getCommandUnsupportedCode());
		throw new ChannelException(socksName + " : UDP ASSOCIATE is not supported");
	}

	/**
	 * Runs until the handler goes inactive, so connect and bind return only when the session ends.
	 */
	private void relay() {
		while (handler.isActive()) {
			handler.readFromClient();
			Thread.yield();
		}
	}

	public InetAddress getLocalAddress() {
		return handler.getClientSocket().getLocalAddress();
	}

	public String getAddressString() {
		return clientAddress + ":" + clientPort;
	}

	public int getClientPort() {
		return clientPort;
	}

	public InetAddress getRemoteAddress() {
		return remoteAddress;
	}

	public String getRemoteAddressString() {
		return remoteAddress + ":" + remotePort;
	}

	public int getRemotePort() {
		return remotePort;
	}

	public void setBufferSize(int size) {
		bufferSize = size;
	}
}
