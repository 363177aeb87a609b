package com.elviro.common;

/**
 * A named, typed service (server configuration, configuration panel).
 */
public interface Service {

	public String getType();

	public String getName();

	/**
	 * The name may change after creation; getType has no setter.
	 */
	public void setName(String name);

}
