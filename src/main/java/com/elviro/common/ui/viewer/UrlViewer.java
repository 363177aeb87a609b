package com.elviro.common.ui.viewer;

import java.net.URL;

/**
 * Shows a page.
 */
public interface UrlViewer {

	public void showUrl(URL url);

}
