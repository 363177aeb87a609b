/*
 * Proxies an RTSP control connection. Client requests are parsed into currentRequest. When one is
 * complete, a SETUP adds a new RtspTransport to this connection's sessions, and a TEARDOWN removes
 * and closes the session its Session header matches. The server connection is opened on the first
 * complete request, to the host and port that request names, and each request is re-serialised to
 * the server. Server responses are held until their Content-Length body is complete. A Transport
 * header is then rewritten by the session whose SETUP CSeq matches, and that session's senders are
 * started. Data that fails to parse is passed through as raw bytes.
 */
package app.proxy.session;

import ixsano.ChannelException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import http.HttpRequest;
import http.HttpResponse;
import http.RtspParseException;

import app.admin.util.ProxyUtil;

public class RtspProxyHandler extends RemoteRelayHandler {
	/**
	 * The remote port a new handler starts with, and the default port given to each request.
	 */
	public static final int DEFAULT_PORT = 554;
	
	
	protected boolean paused2 = false;
	/**
	 * Kept across calls while a request is incomplete, and reset to null once it is forwarded.
	 */
	HttpRequest currentRequest = null;
	HttpResponse currentResponse = null;
	/**
	 * One RtspTransport per SETUP on this connection. All are closed on shutdown.
	 */
	protected Vector sessions = null;
	
	public RtspProxyHandler() {
		
		super();
		remotePort = DEFAULT_PORT;
		sessions = new Vector(1, 1);
	}
	public void updateFromTable(Hashtable table) {	
		super.updateFromTable(table);	
	}

	public void registerSlave() {
		// each connection's clone keeps its own sessions
		sessions = new Vector(1, 1);
		super.registerSlave();
	}

	public void onShutdown() {
		// Closes every transport's sockets and empties the list before the parent shuts down.
		Enumeration e = sessions.elements();
		while (e.hasMoreElements()) {
			((RtspTransport)e.nextElement()).closeSockets();			
		}
		sessions.removeAllElements();
		super.onShutdown();
	}

	/**
	 * Returns the first session whose isUrlEqual accepts the given value, or null. TEARDOWN passes
	 * it the request's Session header.
	 */
	public RtspTransport findSession(String url) {
		RtspTransport def = null;
		Enumeration e = sessions.elements();
		while (e.hasMoreElements()) {
			RtspTransport session = (RtspTransport)e.nextElement();
			if (session.isUrlEqual(url)) {
				return session;
			}			
		}
		return null;
	}

	/**
	 * Matches the CSeq of the SETUP that created each session against the response's CSeq. A null
	 * key matches nothing.
	 */
	public RtspTransport findSessionByKey(String channel) {
		RtspTransport def = null;
		Enumeration e = sessions.elements();
		while (e.hasMoreElements()) {
			RtspTransport session = (RtspTransport)e.nextElement();
			if (session.getSetupSequence().equals(channel)) {
				return session;
			}			
		}
		return null;
	}

	public boolean isPaused() {
		return paused2;
	}

	public void processReceived() throws ChannelException {
		super.processReceived();
		// The parent's processing runs first, even when nothing is buffered.
		if (inputLength <= 0) return;
		if (currentRequest==null) {
			currentRequest = new HttpRequest();
			currentRequest.setDefaultPort(DEFAULT_PORT);
		}
		
		try {
			currentRequest.parse(inputBuffer, inputLength);
		} catch (RtspParseException e) {
			// A request that fails to parse is forwarded to the server unchanged, and send errors
			// are ignored.
			try {
				receiveBytesRange(inputBuffer, 0, inputLength);
			} catch (IOException e2) {
			}
			return;
		}
		// An incomplete or faulty request is kept, and nothing is sent yet.
		if ((currentRequest.hasError()) || (currentRequest.isIncomplete())) {
			return;
		}
		String method = currentRequest.getMethod().toUpperCase();
		String version = currentRequest.getVersion();
		String host = currentRequest.getHost();
		int port = currentRequest.getPort();
		String uri = currentRequest.getUri().toUpperCase();
		String sequence = currentRequest.getHeader("CSeq");
		String uniqueUrl = currentRequest.getHeader("Session");
		boolean shutdown = false;
		// The transport handles the request before it is re-serialised below and is registered for
		// the matching response.
		if (method.equals("SETUP")) {
			RtspTransport session = new RtspTransport(this);
			session.handleSetup(currentRequest);
			sessions.addElement(session);
		} else if (method.equals("TEARDOWN")) {
			RtspTransport session = findSession(uniqueUrl);
			if (session != null) {
				sessions.removeElement(session);
				session.closeSockets();
			}
		}
		// The server connection is opened lazily, to the host and port of the first complete
		// request. A failure sends a 551 page to the client and shuts down.
		if (serverSocket == null) {
			try {
				connectTo(host, port);
			} catch (IOException e) {
				log.error(serverName + ": connet to server error: " + host
						+ "/" + port + " : " + e.getMessage());
				HttpResponse response = ProxyUtil.createMessagePage(551, getName(),
						"IO Error connecting to server - " + e.getMessage());
				try {
					sendAllBytes(response.toBytes());
				} catch (IOException e2) {
				}
				onShutdown();
				return;
			}
		}
		// The request is sent in its re-serialised form rather than from the raw input buffer.
		byte[] bytes = currentRequest.toBytes();
		try {
			receiveBytesRange(bytes, 0, bytes.length);
		} catch (IOException e2) {
			log.error(serverName + ": send data to server : " + e2.getMessage());
			HttpResponse response = ProxyUtil.createMessagePage(551, getName(),
			"IO Error sending data to server - " + e2.getMessage());
			try {
				sendAllBytes(response.toBytes());
			} catch (IOException e3) {
			}
			onShutdown();
			return;
		}
		currentRequest = null;
		if (shutdown) onShutdown();
	}

	public void sendBuffered() throws ChannelException {
		super.sendBuffered();
		// The parent's processing runs before the empty-buffer check.
		if (outputLength <= 0) {
			return;
		}
		if (currentResponse==null) {
			currentResponse = new HttpResponse();
		}
		
		try {
			currentResponse.parse(outputBuffer, outputLength);
		} catch (RtspParseException e) {
			try {
				sendBytesRange(outputBuffer, 0, outputLength);
			} catch (IOException e2) {
			}
			return;
		}
		if ((currentResponse.hasError()) || (currentResponse.isIncomplete())) {
			return;
		}
		// A missing header gives -1, so the body check passes. With Content-Length 120 and 80 body
		// bytes buffered, the method returns and waits.
		int expectedLength = ProxyUtil.parseIntOrDefault(currentResponse.getHeader("Content-Length"), -1);
		if (currentResponse.getBodyLength() < expectedLength) {
			// wait and buffer 'til full body is received
			return;
		}
		currentResponse.parseStartLine();
		currentResponse.parseHeaders();
		boolean shutdown = false;
		String method = currentResponse.getMethod();
		String sequence = currentResponse.getHeader("CSeq");
		String uniqueUrl = currentResponse.getHeader("Session");
		String transport = currentResponse.getHeader("Transport");
		
		// The session reads the server's transport, the header is replaced by the session's own,
		// and its senders start before the response reaches the client.
		if ((transport != null) && (!transport.equals("")) && (sessions.size() > 0)) {
			RtspTransport session = findSessionByKey(sequence);
			if (session != null) {
				session.parseTransportHeader(transport);
				session.handleResponseTransport(currentResponse);
				session.setRequestUrl(uniqueUrl);
				currentResponse.setHeader("Transport", session.buildTransportHeader());
				session.startSenders();
			}			
		}
		
		byte[] bytes = currentResponse.toBytes();
		try {
			sendBytesRange(bytes, 0, bytes.length);
		} catch (IOException e2) {
			log.error(serverName + ": send data to client : " + e2.getMessage());
			onShutdown();
			return;
		}
		// Cleared, so the next server data starts a new response.
		currentResponse = null;
	}
	public void normalizeRequest(HttpRequest r) {
		String method = r.getMethod().toUpperCase();
		String version = r.getVersion();
		String uri = r.getUri().toUpperCase();
		String sequence = r.getHeader("CSeq");
		String uniqueUrl = r.getHeader("Session");
		String transport = r.getHeader("Transport");
	}
	public void setInstance(HttpResponse currentResponse) {
		currentResponse.parseStartLine();
		currentResponse.parseHeaders();
		String method = currentResponse.getMethod().toUpperCase();
		String sequence = currentResponse.getHeader("CSeq");
		String uniqueUrl = currentResponse.getHeader("Session");
		String transport = currentResponse.getHeader("Transport");
	}
	public void logRequestHeaders(HttpRequest r) {
		String method = r.getMethod().toUpperCase();
		String version = r.getVersion();
		String uri = r.getUri().toUpperCase();
		String sequence = r.getHeader("CSeq");
		String uniqueUrl = r.getHeader("Session");
		String transport = r.getHeader("Transport");
	}

	public void setPaused(boolean paused) {
		this.paused2 = paused;
	}
	public void saveSettings() {
		super.saveSettings();		
	}
}
