/*
 * Proxies an FTP control connection. The client logs in with USER name, a delimiter (default '@')
 * and host, or names the host with OPEN. The handler connects to that host on port 21 and sends
 * the USER command once the server's 220 greeting arrives. In processReceived, USER, OPEN and PORT
 * are handled locally, and other commands are forwarded only after a server connection exists.
 * sendBuffered reads server replies line by line and replaces each 227 passive reply with one
 * pointing at a new local FtpDataConnection that relays to the server's data port. The shared
 * dataConnection is closed and replaced on every PASV reply, PORT command and reconnect.
 */
package app.proxy.session;

import app.config.ConfigException;

import ixsano.ChannelException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

import app.log.LogConfig;

import app.admin.util.ProxyUtil;

public class FtpProxyHandler extends RemoteRelayHandler {
	/**
	 * Set by connectRemote and cleared by sendPendingUser, so USER reaches the server once, on its
	 * greeting.
	 */
	private boolean userPending;
	private char delimiter;
	private boolean localFlag;
	private String remoteUser;
	private FtpDataConnection dataConnection = null;

	public FtpProxyHandler() {
		super();
		userPending = false;
		delimiter = '@';
		localFlag = false;
		remoteUser = "";
	}

	public void updateFromTable(Hashtable table) {
		super.updateFromTable(table);
		// Only the first character of the configured value is used. An empty value makes charAt(0)
		// throw.
		this.delimiter = this.getString(table, "delimiter", "" + this.delimiter).charAt(0);
	}

	public void onShutdown() {
		// This locks the same owner as setupClient, so greeting and shutdown cannot interleave.
		synchronized (owner) {
			super.onShutdown();
			closeDataConnection();
		}
	}

	private void closeDataConnection() {
		if (dataConnection != null) {
			dataConnection.onShutdown();
		}
		dataConnection = null;
	}

	private String formatPasvAddress(String addr, int port) {
		StringBuffer buf = new StringBuffer(25);
		for (int n = 0; n < addr.length(); n++) {
			if (addr.charAt(n) != '.') {
				buf.append(addr.charAt(n));
			} else {
				buf.append(',');
			}
		}
		buf.append("," + (port / 256) + "," + (port % 256));
		return new String(buf);
	}

	public void processReceived() throws ChannelException {
		if (inputLength <= 0)
			return;
		super.processReceived();
		try {
			String msg = new String(inputBuffer, 0, inputLength);
			if (log.isDebugEnabled())
				log.debug(getName() + ": Received client data.");
			if (LogConfig.isConfigured())
				log.debug(msg);

			// Commands are matched by a case-insensitive prefix. Intercepted commands are consumed
			// and never forwarded.
			if (msg.toUpperCase().startsWith("USER")) {
				handleUser();
				inputLength = 0;
				return;
			}

			if (msg.toUpperCase().startsWith("OPEN")) {
				handleOpen();
				inputLength = 0;
				return;

			}

			if (msg.toUpperCase().startsWith("PORT")) {
				handlePort();
				inputLength = 0;
				return;
			}

			// Until a server connection exists, other client commands are dropped.
			if (serverSocket == null) {
				inputLength = 0;
				return;
			}
			receiveBytes(inputBuffer, inputLength);
			inputLength = 0;
		} catch (Exception e) {
			log.error(getName() + ": Receiving client data error", e);
			onShutdown();
		} finally {
			// The buffer is cleared even when handling throws.
			inputLength = 0;
		}
	}

	public void initSettings() throws ConfigException {
		super.initSettings();
		// The remote control port is always 21 after settings are initialised.
		remotePort = 21;
		delimiter = this.getString("delimiterCharacter", "" + this.delimiter).charAt(0);
	}

	private void handleOpen() throws IOException {
		// Skips "OPEN " and keeps the text up to the first CR or LF, so "OPEN host1\r\n" yields
		// "host1".
		remoteHost = ProxyUtil.truncateAtAnyChar(new String(inputBuffer, 5, inputLength - 5), "\r\n");
		// Without a known user, the greeting is sent again to prompt for one. Otherwise the
		// handler connects with the stored user.
		if (remoteUser == null || remoteUser.length() == 0) {
			sendGreeting();
		} else {
			connectRemote();
		}
	}

	private void handlePasvCommand() throws IOException {
		handlePasvReply(null);
	}

	private void handlePasvReply(String reply) throws IOException {
		// Only one data connection exists at a time, so the previous one is closed first.
		closeDataConnection();
		String hostPort = "", localAddr;
		if (reply == null)
			hostPort = new String(outputBuffer, 4, outputLength - 4);
		else
			hostPort = reply.substring(4);
		hostPort = hostPort.substring(ProxyUtil.indexOfAnyChar(hostPort, "0123456789"), hostPort.length());

		// hack to chop off superfluous text
		int endPos = hostPort.indexOf(')');
		if (endPos != -1) {
			hostPort = hostPort.substring(0, endPos);
		}
		FtpAddressCodec.HostPort2 hp = parseHostPort(hostPort);
		String addr = hp.host;
		int port = hp.port;
		// The proxy's own address on the client side is advertised, so the client's data
		// connection reaches this proxy.
		localAddr = clientSocket.getLocalAddress().getHostAddress();
		dataConnection = new FtpDataConnection();
		if (isUseSocksProxy()) {
			dataConnection.setUseSocksProxy(isUseSocksProxy());
			dataConnection.setSocksChain(socksChain);
		}
		dataConnection.setSecurityToClient(securityToClient);
		dataConnection.setSecurityToServer(securityToServer);

		if (log.isDebugEnabled())
			log.debug(getName() + ": Ready to create ftp data connection");
		// Port 0 asks for any free local port. configure also starts the connection.
		dataConnection.configure(localAddr, 0, addr, port, configSection, properties);
		int preport = 0;
		// wait until the data connection has bound its listening port
		while (preport == 0) {
			try {
				Thread.sleep(500);
			} catch (Exception ie) {
			}
			preport = dataConnection.getPort();
		}
		if (log.isDebugEnabled())
			log.debug(getName() + ": FTP data session server port " + preport);
		// The client receives this reply in place of the server's 227, so it sees only the proxy's
		// address.
		writeString("227 Entering PASV (" + formatPasvAddress(localAddr, preport) + ")" + "\r\n");
	}

	private void handlePort() throws IOException {
		closeDataConnection();
		if (isUseSocksProxy()) { // not support port mode;
			writeString("524 " + this.serverName + ".Not support PORT MODE with socks proxy. It's dangrous!"
					+ "  Please use PASV MODE in FTP client." + "\r\n");
			return;
		}
		String ftpAddr = new String(inputBuffer, 5, inputLength - 5);
		ftpAddr = ftpAddr.substring(ProxyUtil.indexOfAnyChar(ftpAddr, "0123456789"), ftpAddr.length());
		FtpAddressCodec.HostPort2 hp = parseHostPort(ftpAddr);
		String addr = hp.host;
		int port = hp.port;
		// A PORT is accepted only if it names the client's own address. The data connection then
		// listens on the server-facing local address and relays to the client's port, and a
		// rewritten PORT goes to the server. Any other address is refused with 500.
		if (addr.equals(clientSocket.getInetAddress().getHostAddress())) {
			String localAddr = serverSocket.getLocalAddress().getHostAddress();
			dataConnection = new FtpDataConnection();
			dataConnection.configure(localAddr, 0, addr, port, configSection, properties);
			int preport = 0;
			// Polls without sleeping until the listening port is bound.
			while (preport == 0) {
				preport = dataConnection.getPort();
			}
			sendStringToServer("PORT " + formatPasvAddress(localAddr, preport) + "\r\n");
		} else {
			writeString("500 " + this.serverName + ". Illegal PORT command." + "\r\n");
		}
	}

	public void sendBuffered() throws ChannelException {
		if (clientOutput == null)
			return;
		if (outputLength <= 0)
			return;
		super.sendBuffered();
		try {

			String msg = new String(outputBuffer, 0, outputLength);
			// The buffered server output is split into lines, and each line is handled on its own.
			BufferedReader in = new BufferedReader(
					new InputStreamReader(
							new DataInputStream(new ByteArrayInputStream(outputBuffer, 0, outputLength))));
			// A line whose first three characters are not a number keeps the previous code. While
			// that code is still 220, the line is prefixed "220-" and so treated as greeting
			// below.
			int code = 220;
			while (true) {
				msg = in.readLine();
				if (msg == null) {
					break;
				}
				// check the first 3 char is an int
				try {
					code = Integer.parseInt(msg.substring(0, 3));
				} catch (Exception e) {
					if (code == 220)
						msg = "220-" + msg;
				}
				// 227 is replaced by the proxy's passive reply. A 220 line triggers any pending
				// USER and is not forwarded, because the client already got the proxy's greeting.
				// Every other line is forwarded with CRLF.
				if (msg.startsWith("227")) {
					handlePasvReply(msg);
				} else if (msg.startsWith("220")) {
					sendPendingUser();
				} else {
					sendAllBytes((msg + "\r\n").getBytes());
				}
			}
			outputLength = 0;
			in.close();
		} catch (Exception e) {
			log.error(getName() + ": receiving server data error", e);
			onShutdown();
		} finally {
			outputLength = 0;
		}
	}



	private void handleUser() throws IOException, ChannelException {
		// Strips "USER " and keeps the text up to the first CR or LF.
		String user = ProxyUtil.truncateAtAnyChar(new String(inputBuffer, 5, inputLength - 5), "\r\n");
		// Once connected, the whole argument is the user name, and it is sent only if a USER is
		// still pending.
		if (serverSocket != null) {
			remoteUser = user;
			sendPendingUser();
			return;
		}

		// "user1@host1" gives host "host1" and user "user1". Without the delimiter, remoteHost
		// keeps any value set earlier, for example by OPEN.
		int n = user.indexOf(delimiter);
		if (n != -1) {
			remoteHost = user.substring(n + 1, user.length());
			remoteUser = user.substring(0, n);
		} else {
			remoteUser = user;
		}
		if (remoteHost != null && !remoteHost.equals("") && remotePort != 0) {
			connectRemote();
		} else {
			// This propagates to processReceived, which logs it and shuts down.
			throw new ChannelException("Do not know remote host and port number");
		}
	}

	private void connectRemote() {
		// Set before connecting, so the server's 220 greeting triggers the USER command.
		userPending = true;
		closeDataConnection();
		closeServerStreams();
		try {
			connectTo(remoteHost, remotePort);
		} catch (IOException e) {
			if (log.isDebugEnabled())
				log.debug(getName() + ": connect host error", e);
			onShutdown();
		} catch (ChannelException e) {
			onShutdown();
		}
	}

	protected void setupClient() throws IOException {
		synchronized (owner) {
			super.setupClient();
			sendGreeting();
		}
	}

	/**
	 * Reads one server reply and returns its first line, or null at end of stream. A line is sent
	 * to the client when sendIt is true or its code is 110. For codes 100–199 it recurses with
	 * sendIt true, to forward the reply that follows.
	 */
	private String readReply(BufferedReader in, boolean sendIt) throws IOException {
		String msg = in.readLine();
		String first = msg;
		if (msg == null)
			return null;
		int code = Integer.parseInt(msg.substring(0, 3));
		if (msg.charAt(3) == '-') {
			// let dash reply go back to client to be displayed
			String next = msg.substring(0, 3) + ' ';
			while (msg.startsWith(next)) {
				if (sendIt) {
					sendAllBytes((msg + "\r\n").getBytes());
				}
				msg = in.readLine();
				if (msg == null)
					break;
			}
		}
		if (msg != null && (sendIt || (code == 110))) {
			sendAllBytes((msg + "\r\n").getBytes());
		}
		if (code >= 100 && code <= 199) {
			return readReply(in, true);
		}
		return first;
	}

	/**
	 * The example login shows the delimiter and, if known, the current remote host.
	 */
	private void sendGreeting() throws IOException {
		if (isUseSocksProxy()) {
			writeString("220 " + this.serverName + " with SOCKS Proxy. Please " + "input user and address," + "for exmaple: "
					+ "ftpusername" + delimiter + (remoteHost == null ? "" : remoteHost) + "\r\n");
		} else {
			writeString("220 " + this.serverName + ". Please input user and address,for exmaple: " + "ftpusername"
					+ delimiter + (remoteHost == null ? "" : remoteHost) + "\r\n");
		}
	}

	void sendPendingUser() throws IOException {
		if (userPending) {
			sendStringToServer(("USER " + remoteUser) + "\r\n");
		}
		// The flag is cleared whether or not USER was sent.
		userPending = false;
	}

	public void saveSettings() {
		super.saveSettings();
		this.setValue("delimiterCharacter", "" + delimiter);
	}

	/**
	 * Parses "h1,h2,h3,h4,p1,p2". For example, "192,168,1,2,4,1" copies characters up to the
	 * fourth comma as "192.168.1.2.". The rest, "4,1", gives port 4*256 + 1 = 1025.
	 */
	FtpAddressCodec.HostPort2 parseHostPort(String str) {
		int comma = 0;
		FtpAddressCodec.HostPort2 hp = new FtpAddressCodec.HostPort2();
		StringBuffer addr = new StringBuffer(16);
		int n = 0;
		while ((comma < 4) && (n < (str.length() - 1))) {
			if (str.charAt(n) != ',') {
				addr.append(str.charAt(n));
			} else {
				addr.append('.');
				comma++;
			}
			n++;
		}
		hp.host = new String(addr);
		// Drops the trailing '.' that the fourth comma produced.
		hp.host = hp.host.substring(0, (hp.host.length() - 1));
		// chop off extraneous text after port value
		str = ProxyUtil.truncateAtAnyChar(str.substring(n, str.length()), "\r\n");

		int i = 0;
		comma = str.indexOf(',');
		if (comma != -1) {
			i = Integer.valueOf(str.substring(0, comma));
			str = str.substring(comma + 1, str.length());
		}
		// Without a comma, the whole remainder is taken as the port.
		hp.port = i * 256 + Integer.valueOf(str).intValue();
		return hp;
	}
}
