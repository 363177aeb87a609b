/*
 * Shows the emoticons as clickable labels in a borderless 2×7 dialog. Clicking a label passes its
 * index to the callback and closes the dialog, and losing focus also closes it.
 */
package app.chat.emoticon;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JLabel;

public class EmoticonPicker extends JDialog {

	/**
	 * Lets the single kind of click handler map the clicked label back to its emoticon index.
	 */
	private Map<JLabel, Integer> indexes = new HashMap<JLabel, Integer>();
	private CaptureCallback callback;

	public EmoticonPicker(CaptureCallback callback) {
		this.callback = callback;
		setSize(new Dimension(380, 120));
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setUndecorated(true);
		init();
	}

	public void showAt(Point p) {
		// Puts the dialog's bottom edge at p, clamped to the screen top: p.y 50 with height 120
		// gives -70, clamped to 0.
		int y = (int) p.getY() - getHeight();
		y = (y < 0) ? 0 : y;
		setLocation((int) p.getX(), y);
		setFocusable(true);
		setVisible(true);
	}

	private void init() {
		setLayout(new GridLayout(2, 7));
		Emoticons.load();
		for (int i = 0; i < Emoticons.COUNT; i++) {
			JLabel label = new JLabel(Emoticons.get("" + i));
			indexes.put(label, i);
			label.addMouseListener(new MouseAdapter() {

				public void mouseClicked(MouseEvent e) {
					try {
						// Callback failures are printed so the dialog is still disposed.
						callback.onEmoticonSelected(indexes.get(e.getSource()));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					EmoticonPicker.this.dispose();
				}
			});
			add(label);
		}
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				EmoticonPicker.this.dispose();
			}
		});
	}
}
