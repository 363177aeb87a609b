/*
 * Provides a URL entry row made of a label, a text field and a GO button, and forwards the
 * button's "go" action to one listener set by setActionListener. getUrl parses the trimmed field
 * text, and the text, caret and key-listener methods act on the field rather than on the panel.
 */
package browser;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class UrlBar extends JPanel implements ActionListener {
	private JLabel urlLabel = new JLabel("URL:");

	private JTextField urlField = new JTextField("");

	private JButton goButton = new JButton("GO");

	private BorderLayout layout = new BorderLayout();

	/**
	 * Only one listener is held; a later setActionListener call replaces the earlier one.
	 */
	private ActionListener actionListener = null;

	public UrlBar() {
		this.setLayout(layout);

		this.add(urlLabel, BorderLayout.WEST);
		this.add(urlField, BorderLayout.CENTER);
		this.add(goButton, BorderLayout.EAST);

		goButton.setActionCommand("go");
		goButton.addActionListener(this);
	}

	public void setActionListener(ActionListener listener) {
		actionListener = listener;
	}

	public void actionPerformed(ActionEvent event) {

		if (event.getActionCommand().equals("go")) {
			// With no listener set, the click is dropped.
			if (actionListener ==  null) return;
			actionListener.actionPerformed(event);
		}
	}

	public URL getUrl() {
		String urlStr = urlField.getText().trim();
		URL url = null;
		try {
			// Text without a scheme, such as example.com, fails to parse, so null is returned;
			// HtmlBrowserPanel.showPage treats null as a reload of its stored page.
			url = new URL(urlStr);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return url;
	}

	@Override
	public synchronized void addKeyListener(KeyListener l) {
		urlField.addKeyListener(l);
	}

	public String getText() {
		return urlField.getText();
	}

	public void setCaretPosition(int position) {
		urlField.setCaretPosition(position);
	}

	public void setText(String text) {
		urlField.setText(text);
	}
}
