/*
 * Parses and formats the start line of an HTTP or RTSP response. setStartLine fills the version,
 * status code and reason from the start-line tokens, and getStartLine joins them back with single
 * spaces.
 */
package http;

/**
 * An HTTP/RTSP response.
 */
public class HttpResponse extends HttpConstants {

	/**
	 * Stays 200 until a status line is parsed or setStatusCode is called.
	 */
	private int statusCode = 200;
	private String reasonPhrase = "";

	@Override
	protected void setStartLine(String[] t) throws RtspParseException {
		String v = t[0].toUpperCase();
		if (t.length < 2 || !(v.startsWith("HTTP/") || v.startsWith("RTSP/")))
			throw new RtspParseException("not a status line: " + String.join(" ", t));
		version = t[0];
		try {
			statusCode = Integer.parseInt(t[1]);
		} catch (NumberFormatException e) {
			throw new RtspParseException("bad status code: " + t[1]);
		}
		// A missing reason leaves "", so getStartLine then ends in a space, e.g. "RTSP/1.0 200 ".
		reasonPhrase = t.length > 2 ? t[2] : "";
	}

	@Override
	protected String getStartLine() {
		return version + " " + statusCode + " " + reasonPhrase;
	}

	public String getStatusText() {
		return statusCode + " " + reasonPhrase;
	}

	public void setStatusCode(int code) {
		statusCode = code;
	}

	public void setReasonPhrase(String reason) {
		reasonPhrase = reason;
	}
}
