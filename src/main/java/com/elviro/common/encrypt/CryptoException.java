/*
 * A checked exception that carries only a message text.
 */
package com.elviro.common.encrypt;

public class CryptoException extends Exception {

	private static final long serialVersionUID = 1L;

	public CryptoException(String message) {
		super(message);
	}
}
