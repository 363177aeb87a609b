/*
 * Keeps the images in this pane as ImgMapIndex entries in two sorted sets. serialize flattens the
 * text and items into markup with "#@~value~@#" markers and moves each item into htmlitems.
 * renderTo then drains htmlitems back into items while copying text and images into another pane,
 * so it only has entries after serialize has run. deserialize and appendMarkup turn markup back
 * into text and images in this pane.
 */
package app.chat.emoticon;

import com.elviro.vpn.gui.chat.adv.ImgMapIndex;

import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JTextPane;
import javax.swing.text.Document;

public class EmoticonTextPane extends JTextPane {
	private static final long serialVersionUID = 2211800502221847793L;
	/**
	 * Images currently in this pane, taken out with pollFirst in the set's order; the text slicing
	 * expects positions that do not go down.
	 */
	private TreeSet<ImgMapIndex> items = new TreeSet<ImgMapIndex>();
	private TreeSet<ImgMapIndex> htmlitems = new TreeSet<ImgMapIndex>();

	public void renderTo(EmoticonTextPane dest) {
		Document doc = dest.getStyledDocument();
		String text = this.getText();
		int i, j = 0, size = htmlitems.size();
		for (i = 0; i < size; i++) {
			ImgMapIndex emoticon = htmlitems.pollFirst();
			((TreeSet) items).add(emoticon);

			// insert text
			if (j != emoticon.getPosition()) {
				String itemText = text.substring(j, emoticon.getPosition() - 1);
				try {
					doc.insertString(doc.getLength(), itemText, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// insert image
			if (emoticon.getType() == 1) {
				dest.insertIcon(new ImageIcon((byte[]) emoticon.getValue()));
			} else {
				String url = emoticon.getValue().toString();
				dest.insertIcon(Emoticons.get(url));
			}

			j = emoticon.getPosition();
		}
		if (j != text.length()) {
			try {
				doc.insertString(doc.getLength(), text.substring(j), null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void addItem(ImgMapIndex item) {
		((TreeSet) items).add(item);
	}

	public void clearItems() {
		items.clear();
	}

	public String serialize() {
		System.out.println("source:" + this.getText());
		StringBuilder builder = new StringBuilder();
		String text = this.getText();
		int i, j = 0, size = items.size();
		for (i = 0; i < size; i++) {
			ImgMapIndex emoticon = items.pollFirst();
			((TreeSet) htmlitems).add(emoticon);
			if (j != emoticon.getPosition()) {
				String itemText = text.substring(j, emoticon.getPosition() - 1);
				builder.append(itemText);
			}
			// For text "ab" and an item at position 3 with value 5, this gives "a#@~5~@#".
			builder.append("#@~").append(emoticon.getValue().toString()).append("~@#");
			j = emoticon.getPosition();
		}
		if (j != text.length()) {
			builder.append(text.substring(j));
		}
		return builder.toString();
	}

	public void deserialize(String text) {
		Document doc = this.getStyledDocument();
		// The lookbehind and lookahead match only the id, so m.start() is just after "#@~" and
		// m.end() is where "~@#" begins. For "ab#@~2~@#c": k 5, end 9, "ab" inserted, icon 2, tail
		// "c".
		Pattern p = Pattern.compile("(?<=#@~).*?(?=~@#)");
		Matcher m = p.matcher(text);
		int i = 0, j = 0, k = 0;
		while (m.find()) {
			k = m.start();
			int end = m.end() + 3;
			m.group();
			// insert the text preceding the marker
			if (k > 3) {
				try {
					String txt = text.substring(j, k - 3);
					doc.insertString(i, txt, null);
					i += txt.length();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			setCaretPosition(i);
			insertIcon(Emoticons.get(m.group()));
			j = end;
			// The icon takes one character in the document, so the insertion offset moves past it.
			i++;
		}
		if (j != text.length()) {
			try {
				doc.insertString(i, text.substring(j), null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void appendMarkup(String text) {
		Document doc = this.getStyledDocument();
		StringBuffer sb = new StringBuffer(text);
		int consumed = 0;
		int index = 0;
		int end = 0;
		String markup = sb.toString();
		String itemText;
		// Same parsing as ColorTextPane, but with no style, no newline, and no check on id length.
		while (consumed < sb.length()) {
			index = markup.indexOf("#@~");
			if (index == -1)
				break;
			end = markup.indexOf("~@#", index + 3);
			if (end == -1)
				break;
			try {
				// output text
				if (index != 0) {
					itemText = markup.substring(0, index);
					doc.insertString(doc.getLength(), itemText, null);
					setCaretPosition(doc.getLength());
				}
				consumed += end + 3;
			} catch (Exception e) {
				e.printStackTrace();
			}

			// output face image
			itemText = markup.substring(index + 3, end);
			insertIcon(Emoticons.get(itemText));
			markup = markup.substring(end + 3);
		}

		if (consumed < sb.toString().length()) {
			try {
				doc.insertString(doc.getLength(), markup, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
