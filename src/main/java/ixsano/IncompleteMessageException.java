package ixsano;

import java.io.IOException;

/**
 * A length-prefixed message ended before its length.
 */
public class IncompleteMessageException extends IOException {

	private static final long serialVersionUID = 1L;

	public IncompleteMessageException(String message) {
		super(message);
	}
}
