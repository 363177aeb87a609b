package com.elviro.common;

/**
 * A panel that has a title.
 */
public interface TitledPanel {

	/**
	 * The interface says nothing about null or empty titles.
	 */
	public String getTitle();

}
