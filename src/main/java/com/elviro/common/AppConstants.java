package com.elviro.common;

import java.io.File;

/**
 * Constants of the proxy admin GUI.
 */
public interface AppConstants {

	/** page the admin GUI shows at start: home.html in the working directory */
	public static final String HOME_PAGE_URL = new File(System.getProperty("user.dir"), "home.html").toURI()
			.toString();

}
