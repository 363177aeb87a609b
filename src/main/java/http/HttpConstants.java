/*
 * Parses HTTP or RTSP messages incrementally and serializes them back. Each call to parse appends
 * bytes to headerBytes and re-scans them, checks the start line once a line ends, and splits at
 * the first blank line. Everything after that blank line becomes body, and later chunks are
 * appended straight to the body. Subclasses define how the start line is checked and written. The
 * header list, the body and parseState are shared by the parsing, editing and toBytes methods.
 */
package http;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * An HTTP or RTSP message (start line, headers, body) parsed from the bytes
 * of a connection as they arrive; base of HttpRequest and HttpResponse.
 * Parse states: 0 nothing yet, 1 headers incomplete, 2 headers complete
 * (later bytes are body).
 */
public abstract class HttpConstants {

	/**
	 * New messages copy this into version when they are created; changing it does not affect
	 * existing messages.
	 */
	public static String HTTP_VERSION = "HTTP/1.0";
	public static final String PROTOCOL_VERSION = "HTTP/1.0";
	private static boolean proxyEnabled = false;
	private static boolean connectionReuseAllowed = false;

	protected String method;
	protected String version = HTTP_VERSION;
	protected Vector<String[]> headers = new Vector<String[]>();
	protected ByteArrayOutputStream body = new ByteArrayOutputStream();
	private ByteArrayOutputStream headerBytes = new ByteArrayOutputStream();
	private String headerText = null;
	private byte[] raw = null;
	private int parseState = 0;
	/**
	 * Set when a start line or header line fails after the headers are complete; parsing goes on
	 * regardless.
	 */
	private boolean error = false;

	/**
	 * "1.1" becomes "HTTP/1.1", "http/1.1" is kept as given, and a null or blank value is ignored.
	 */
	public static void setDefaultHttpVersion(String v) {
		if (v == null || v.trim().equals(""))
			return;
		v = v.trim();
		HTTP_VERSION = v.toUpperCase().startsWith("HTTP/") ? v : "HTTP/" + v;
	}

	public static boolean isProxyEnabled() {
		return proxyEnabled;
	}

	public static boolean isConnectionReuseAllowed() {
		return connectionReuseAllowed;
	}

	/** check and store the tokens of the start line */
	protected abstract void setStartLine(String[] tokens) throws RtspParseException;

	protected abstract String getStartLine();

	public void parse(byte[] data, int length) throws RtspParseException {
		// State 0 clears all traces of a previous message so the object can be reused.
		if (parseState == 0) {
			headers.clear();
			body.reset();
			headerBytes.reset();
			headerText = null;
			raw = null;
			error = false;
		}
		// Once the headers are complete, each new chunk goes straight to the body.
		if (parseState >= 2) {
			appendBody(data, 0, length);
			return;
		}
		// Header bytes build up across calls, so a header split over several reads is re-scanned
		// from the start each time.
		headerBytes.write(data, 0, length);
		parseState = 1;
		byte[] buf = headerBytes.toByteArray();
		// ISO-8859-1 maps each byte to one char, so the string indices below equal the byte
		// offsets used at the body write.
		String text = new String(buf, 0, buf.length, java.nio.charset.StandardCharsets.ISO_8859_1);
		int eol = text.indexOf('\n');
		// The start line is checked as soon as its line ends, or right away when the data begins
		// with "$".
		if (eol >= 0 || text.startsWith("$")) {
			try {
				checkStartLine(eol >= 0 ? text.substring(0, eol) : text);
			} catch (RtspParseException e) {
				// A bad start line resets the state and keeps all bytes in raw so that
				// completeHeader can take them as body.
				parseState = 0;
				raw = buf;
				throw e;
			}
		}
		// The earlier of CRLFCRLF and LFLF wins; for "GET / HTTP/1.0\n\nabc", end is 14, skip is 2
		// and the body is "abc".
		int end = text.indexOf("\r\n\r\n");
		int skip = 4;
		int end2 = text.indexOf("\n\n");
		if (end2 >= 0 && (end < 0 || end2 < end)) {
			end = end2;
			skip = 2;
		}
		if (end < 0)
			return;
		headerText = text.substring(0, end);
		body.write(buf, end + skip, buf.length - end - skip);
		parseState = 2;
		// Checked again from headerText, but a failure here only sets the error flag.
		parseStartLine();
		parseHeaders();
	}

	private void checkStartLine(String line) throws RtspParseException {
		String[] tokens = line.trim().split(" +", 3);
		setStartLine(tokens);
	}

	public void parseStartLine() {
		if (headerText == null)
			return;
		int eol = headerText.indexOf('\n');
		try {
			checkStartLine(eol >= 0 ? headerText.substring(0, eol) : headerText);
		} catch (RtspParseException e) {
			error = true;
		}
	}

	public void parseHeaders() {
		if (headerText == null)
			return;
		headers.clear();
		String[] lines = headerText.split("\r?\n");
		// Index 0 is the start line; a line with no colon, or with a colon first, sets the error
		// flag and is skipped, and duplicate headers are kept in order.
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon <= 0) {
				error = true;
				continue;
			}
			headers.addElement(new String[] { lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim() });
		}
	}

	/** take what could not be parsed as the body of a message whose start line is set by the caller */
	public void completeHeader() {
		// The bytes kept at the last start-line failure become the whole body, and state 2 sends
		// later chunks to the body too.
		body.reset();
		if (raw != null)
			body.write(raw, 0, raw.length);
		raw = null;
		parseState = 2;
	}

	/**
	 * No Content-Length, or one that cannot be parsed, counts as complete; Content-Length 10 with
	 * 6 body bytes gives false.
	 */
	public boolean isComplete(Logger log) {
		String len = getHeader("Content-Length");
		if (len == null)
			return true;
		try {
			return getBodyLength() >= Integer.parseInt(len.trim());
		} catch (NumberFormatException e) {
			log.warn("bad Content-Length: " + len);
			return true;
		}
	}

	public int getParseState() {
		return parseState;
	}

	public void setParseState(int state) {
		parseState = state;
	}

	public boolean hasError() {
		return error;
	}

	public boolean isIncomplete() {
		return parseState < 2;
	}

	/**
	 * Names match without regard to case, and the first match wins.
	 */
	public String getHeader(String name) {
		for (String[] h : headers) {
			if (h[0].equalsIgnoreCase(name))
				return h[1];
		}
		return null;
	}

	/**
	 * Only the first match is replaced, and later duplicates stay; with no match the header is
	 * appended.
	 */
	public void setHeader(String name, String value) {
		for (String[] h : headers) {
			if (h[0].equalsIgnoreCase(name)) {
				h[1] = value;
				return;
			}
		}
		addHeader(name, value);
	}

	public void setHeader(String name, int value) {
		setHeader(name, String.valueOf(value));
	}

	public void addHeader(String name, String value) {
		headers.addElement(new String[] { name, value });
	}

	/**
	 * Walks backwards so that removing an element does not skip the one after it, which removes
	 * every match.
	 */
	public void removeHeader(String name) {
		for (int i = headers.size() - 1; i >= 0; i--) {
			if (headers.elementAt(i)[0].equalsIgnoreCase(name))
				headers.removeElementAt(i);
		}
	}

	public void appendBody(byte[] data, int offset, int length) {
		body.write(data, offset, length);
	}

	public byte[] getBody() {
		return body.toByteArray();
	}

	public int getBodyLength() {
		return body.size();
	}

	/**
	 * This is the size of the stored body, not the Content-Length header.
	 */
	public int getContentLength() {
		return body.size();
	}

	/**
	 * Uses the platform default charset and does not update Content-Length.
	 */
	public void setBody(String text) {
		body.reset();
		byte[] b = text.getBytes();
		body.write(b, 0, b.length);
	}

	public String getMethod() {
		return method;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String v) {
		version = v;
	}

	/**
	 * Always writes CRLF line endings and the blank line, whatever endings the input had, and puts
	 * the body after them.
	 */
	public byte[] toBytes() {
		StringBuilder sb = new StringBuilder(getStartLine()).append("\r\n");
		for (String[] h : headers)
			sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
		sb.append("\r\n");
		byte[] head = sb.toString().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		byte[] out = new byte[head.length + body.size()];
		System.arraycopy(head, 0, out, 0, head.length);
		System.arraycopy(body.toByteArray(), 0, out, head.length, body.size());
		return out;
	}
}
