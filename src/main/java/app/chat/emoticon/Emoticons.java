/*
 * Registers the fourteen bundled emoticon images in the inherited cache, under keys "0" to "13".
 * get loads them on first use.
 */
package app.chat.emoticon;

import com.elviro.common.ui.IconCache;

import javax.swing.ImageIcon;

public class Emoticons extends IconCache {
	public static final int COUNT = 14;
	public static boolean loaded = false;

	// registers the bundled emoticon images once, keyed by their index
	public static void load() {
		if (!loaded) {
			loaded = true;
			for (int i = 0; i < COUNT; i++) {
				put("" + i, new EmoticonIcon(Emoticons.class.getResource("/images/button/chat/emoticons/" + i + ".png"), i));
			}
		}
	}

	public static ImageIcon get(String alt) {
		load();
		return IconCache.get(alt);
	}
}
