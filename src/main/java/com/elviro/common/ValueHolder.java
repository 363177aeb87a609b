package com.elviro.common;

/**
 * Holds a value being edited.
 */
public interface ValueHolder {

	/**
	 * Typed Object, so any value can be handed to the holder.
	 */
	public void setValue(Object value);

}
