package http;

/**
 * The bytes given to HttpConstants.parse do not start an HTTP/RTSP message.
 */
public class RtspParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public RtspParseException(String message) {
		super(message);
	}
}
