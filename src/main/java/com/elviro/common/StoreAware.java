package com.elviro.common;

/**
 * Receives the object it edits or stores to.
 */
public interface StoreAware {

	/**
	 * Typed Object, so implementations decide what store they accept.
	 */
	public void setStore(Object store);

}
