package ixsano;

/**
 * A connection or protocol failure on a channel.
 */
public class ChannelException extends Exception {

	private static final long serialVersionUID = 1L;

	public ChannelException(String message) {
		super(message);
	}
}
