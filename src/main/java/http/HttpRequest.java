package http;

/**
 * An HTTP/RTSP request: target host and port from an absolute URI
 * (http://, rtsp://), a CONNECT host:port or the Host header.
 */
public class HttpRequest extends HttpConstants {

	private String uri = "";
	private int defaultPort = 0;
	private int port = -1;
	private boolean cascadeMode = true;

	@Override
	protected void setStartLine(String[] t) throws RtspParseException {
		if (t.length < 3 || !(t[2].toUpperCase().startsWith("HTTP/") || t[2].toUpperCase().startsWith("RTSP/")))
			throw new RtspParseException("not a request line: " + String.join(" ", t));
		method = t[0];
		uri = t[1];
		version = t[2];
	}

	@Override
	protected String getStartLine() {
		String target = uri;
		if (!cascadeMode) {
			int scheme = uri.indexOf("://");
			if (scheme > 0) {
				int slash = uri.indexOf('/', scheme + 3);
				target = slash < 0 ? "/" : uri.substring(slash);
			}
		}
		return method + " " + target + " " + version;
	}

	/** host[:port] of the target */
	private String authority() {
		int scheme = uri.indexOf("://");
		if (scheme > 0) {
			String rest = uri.substring(scheme + 3);
			int slash = rest.indexOf('/');
			return slash < 0 ? rest : rest.substring(0, slash);
		}
		if ("CONNECT".equalsIgnoreCase(method))
			return uri;
		return getHeader("Host");
	}

	public String getHost() {
		String a = authority();
		if (a == null)
			return null;
		int colon = a.lastIndexOf(':');
		return colon < 0 ? a : a.substring(0, colon);
	}

	public int getPort() {
		if (port > 0)
			return port;
		String a = authority();
		int colon = a == null ? -1 : a.lastIndexOf(':');
		if (colon >= 0) {
			try {
				return Integer.parseInt(a.substring(colon + 1));
			} catch (NumberFormatException e) {
			}
		}
		return defaultPort;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setDefaultPort(int port) {
		defaultPort = port;
	}

	public String getUri() {
		return uri;
	}

	public String getUrl() {
		return uri;
	}

	/** false: the request goes straight to the origin, so the request line carries the path only */
	public void setCascadeMode(boolean cascade) {
		cascadeMode = cascade;
	}
}
