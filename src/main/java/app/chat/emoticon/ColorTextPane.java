/*
 * Appends one message to the inherited text pane. The msg argument only picks the text style, and
 * the tip argument holds the text itself, in which each "#@~id~@#" marker is replaced by that
 * emoticon's image.
 */
package app.chat.emoticon;

import com.elviro.common.ui.MessagePane;

import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;

public class ColorTextPane extends MessagePane {

	@Override
	public void appendMessage(String toolTips, String msg) {
		appendColored(toolTips, msg);
	}

	private void appendColored(String tip, String msg) {
		SimpleAttributeSet style = null;

		// A colour name not listed here leaves style null, so the text is inserted without
		// attributes.
		if (msg.equals("red")) {
			style = redStyle;
		} else if (msg.equals("black")) {
			style = blackStyle;
		} else if (msg.equals("gray")) {
			style = blackStyle;
		} else if (msg.equals("green")) {
			style = greenStyle;
		} else if (msg.equals("white")) {
			style = whiteStyle;
		}
		Document doc = textPane.getStyledDocument();

		StringBuffer sb = new StringBuffer(tip);
		int consumed = 0;
		int index = 0;
		int end = 0;
		String text = sb.toString();
		// Each pass inserts the text before the next marker and then its image, and cuts text down
		// to what follows; an unclosed marker ends the loop. Example "hi#@~3~@#yo": index 2, end
		// 6, "hi" inserted, consumed 9, icon "3", text "yo".
		while (consumed < sb.length()) {
			index = text.indexOf("#@~");
			if (index == -1)
				break;
			end = text.indexOf("~@#", index + 3);
			if (end == -1)
				break;
			try {
				// output text
				if (index != 0) {
					String itemText = text.substring(0, index);
					doc.insertString(doc.getLength(), itemText, style);
					textPane.setCaretPosition(doc.getLength());
				}
				consumed += end + 3;
			} catch (Exception e) {
				e.printStackTrace();
			}

			// output face image
			String itemText = text.substring(index + 3, end);

			// Ids longer than three characters are logged and skipped.
			if (itemText.length() > 3) {
				logger.error("the emoticon id is error!");
			} else {
				textPane.setCaretPosition(doc.getLength());
				insertImage(Emoticons.get(itemText));
			}
			text = text.substring(end + 3);
		}

		// Appends the text after the last marker, or the whole tip if no marker closed; every
		// message ends with a newline.
		if (consumed < sb.toString().length()) {
			try {
				doc.insertString(doc.getLength(), text, style);
			} catch (Exception e) {
				logger.error(e, e);
			}
		}

		try {
			doc.insertString(doc.getLength(), "\n", style);
		} catch (Exception e) {
			logger.error(e, e);
		}
	}
}
