package com.elviro.common;

/**
 * A holder of hosts that can be closed (see EventSelector).
 */
public interface HostListener {

	/**
	 * The interface sets no return value and no checked failure for close.
	 */
	public void close();

}
