/*
 * An ImageIcon loaded from a URL that also keeps the integer index it was registered under.
 */
package app.chat.emoticon;

import java.net.URL;

import javax.swing.ImageIcon;

public class EmoticonIcon extends ImageIcon {
	private static final long serialVersionUID = 1L;

	int index;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public EmoticonIcon(URL filename, int index) {
		super(filename);
		this.index = index;
	}
}
