/*
 * Shows HTML pages in a read-only JEditorPane under a UrlBar, and sends both the bar's GO action
 * and activated hyperlinks to the page loader. The GO button reaches actionPerformed, which passes
 * the bar's parsed URL to showPage. A clicked link goes through openUrl, which either hands the
 * URL to an external viewer or loads it in place. The url field holds the current or default page,
 * and showPage loads it when given null, so reload and an unparseable bar entry both redisplay
 * that page.
 */
package browser;

import com.elviro.common.OsUtils;
import com.elviro.common.ui.viewer.ExternalBrowserViewer;
import com.elviro.common.ui.viewer.UrlViewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import app.log.LogConfig;

import org.apache.log4j.Logger;

public class HtmlBrowserPanel extends JPanel implements HyperlinkListener, 
			ActionListener {

	private static Logger logger = LogConfig.getLogger(
		HtmlBrowserPanel.class);

	/**
	 * Static, so the external-viewer choice is shared by every panel; openUrl honours it only on
	 * Windows.
	 */
	private static boolean useExternalViewer = false;


	private BorderLayout layout = new BorderLayout();

	private URL url = null;

	private UrlBar urlBar = null;

	private JLabel statusLabel;

	private JEditorPane editorPane;

	private UrlViewer externalViewer = null;


	/**
	 * Builds the bar and pane and sets a default page address but loads nothing; showPage or
	 * reload must be called before anything is displayed.
	 */
	public HtmlBrowserPanel() {
		super();
		this.setLayout(layout);
		this.setLayout(layout);

		try {
			urlBar = new UrlBar();
			urlBar.setActionListener(this);
			editorPane = new JEditorPane();
			editorPane.setEditable(false);
			editorPane.addHyperlinkListener(this);

			JScrollPane treeScrollPane = new JScrollPane(editorPane);
			this.add(urlBar, BorderLayout.NORTH);
			this.add(treeScrollPane, BorderLayout.CENTER);
			// Always true here because url starts null, so the default address is always set; the
			// URL-taking constructor then overwrites it.
			if (url == null) {
				try {
					this.url = new URL("http://homepage.example");
				} catch (MalformedURLException muex) {
					muex.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs the default constructor first, so the default address is set and then replaced by the
	 * given one.
	 */
	public HtmlBrowserPanel(URL url) {
		this();
		this.url = url;
	}

	public void reload() {
		showPage(null);
	}

	/**
	 * A null argument means reload: the stored url is loaded, and nothing happens if that is null
	 * too. A non-null URL is loaded without changing the stored url.
	 */
	public void showPage(URL url) {
		if (editorPane == null) return;
		try {
			if (url == null) {
				if (this.url != null) {
					editorPane.setPage(this.url);
				}
			} else {
				editorPane.setPage(url);
			}
			// A successful load restores the white background after an earlier failure changed it.
			editorPane.setBackground(Color.white);
		} catch (IOException uex) {
			// A load that fails with IOException recolours the pane and replaces its content with
			// a plain message.
			editorPane.setBackground(new Color(152, 136, 230));
			editorPane.setText("Can't find:" + this.url.toString() + "\n"
					+ "Please check network or file");
		} catch (Exception e) {
			if (logger.isDebugEnabled()) logger.error(
				"Show HTML("+url.toString()+" error!", e);
		}
	}

	public void openUrl(URL url) {
		if (OsUtils.isWindows() && useExternalViewer) {
			if (externalViewer == null) {
				externalViewer = new ExternalBrowserViewer();
			}
			externalViewer.showUrl(url);
		} else {
			showPage(url);
		}
	}

	/**
	 * Always reports that navigation is possible.
	 */
	public boolean canNavigate() {

		return true;
	}

	public void actionPerformed(ActionEvent e) {

		// Only the "go" command forwarded by UrlBar triggers a load.
		if (e.getActionCommand().equals("go")) {

			this.showPage(this.urlBar.getUrl());
		}
	}


	public void hyperlinkUpdate(HyperlinkEvent event) {

		try {
			if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				this.openUrl(event.getURL());
			}
		} catch (Exception e) {
			// Any exception while opening an activated link is ignored, so the current page stays
			// shown.
			;
		}
	}

	public URL getUrl() {
		return url;
	}

	public void setUrl(URL url) {
		this.url = url;
	}

	public static boolean isUseExternalViewer() {
		return useExternalViewer;
	}

	public static void setUseExternalViewer(boolean useExternalViewer) {
		HtmlBrowserPanel.useExternalViewer = useExternalViewer;
	}


}
