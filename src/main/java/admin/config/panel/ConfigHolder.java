/*
 * Builds the administration main window. On construction it connects to the configuration server,
 * loads the shared Properties from it, and then lays out menus, a toolbar, a status label and a
 * split pane with a services tree on the left and a desktop pane on the right. Menu items and
 * toolbar buttons carry action commands that actionPerformed sends to methods here, and those
 * methods reach the server through the static ServiceController. Configuration screens open as
 * internal frames on the desktop pane; they are looked up by title and reused while open rather
 * than duplicated. The controller, ServerConfig, Properties and status label are static, so every
 * instance shares them.
 */
package admin.config.panel;

import control.ServiceController;

import com.elviro.common.AppConstants;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;

import app.admin.util.ProxyUtil;

import app.config.ServerConfig;

import app.log.LogConfig;

import browser.HtmlBrowserPanel;

import org.apache.log4j.Logger;

public class ConfigHolder extends JFrame implements ActionListener,
		AppConstants {
	private static Logger log = LogConfig.getLogger("com.elviro.client.admin.gui.MainFrame");
	JPanel contentPane;

	int maxRetries = 6;
	JMenuBar menuBar = new JMenuBar();
	JMenu fileMenu = new JMenu();
	JMenuItem reconnectItem = new JMenuItem();
	JMenuItem exitItem = new JMenuItem();
	JMenu configMenu = new JMenu();
	JMenuItem preferencesItem = new JMenuItem();
	JMenuItem configServerItem = new JMenuItem();

	JMenu helpMenu = new JMenu();
	JMenuItem aboutItem = new JMenuItem();
	JToolBar toolBar = new JToolBar();
	JButton helpButton = new JButton();

	ImageIcon openFileIcon;
	ImageIcon closeFileIcon;
	ImageIcon helpIcon;

	ImageIcon startIcon;
	ImageIcon stopIcon;
	ImageIcon configIcon;

	BorderLayout borderLayout = new BorderLayout();

	JButton startAllButton = new JButton();
	JButton stopAllButton = new JButton();
	JButton configButton = new JButton();
	JSplitPane splitPane = new JSplitPane();

	JPanel navigationPanel;

	private JPanel htmlPanel = null;
	private JDesktopPane desktopPane = new JDesktopPane();
	JScrollPane scrollPane = new JScrollPane();

	public static String welcomeText = "Welcome to use " + MainLauncher.appTitle;
	/**
	 * Static, so setStatus on any instance changes the one label placed at the bottom of the
	 * frame.
	 */
	public static JLabel statusLabel = new JLabel(welcomeText);

	/**
	 * Static and shared: loadProperties and the connect, start and stop calls all reach the server
	 * through this one controller.
	 */
	public static ServiceController sharedStore = new ServiceController();
	public static ServerConfig configStore = new ServerConfig();
	/**
	 * Stays null until loadConfig returns a Properties object; loadProperties then passes it to
	 * the controller and to configStore.
	 */
	public static Properties properties = null;

	// Construct the frame
	public ConfigHolder() {
		// Needed so that processWindowEvent below receives window events and can exit the process
		// when the window closes.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try {
			// A failed connect only shows a dialog; construction still goes on to load properties
			// and build the window.
			connectConfigServer();
			try {
				// A failed load is reported in a dialog and the window is still built, possibly
				// with properties left null.
				loadProperties();
			}
			catch (Exception ex) {
				JOptionPane.showMessageDialog(this, "Load properties error , please check network.", "Error message", JOptionPane.ERROR_MESSAGE);
			}

			initComponents();

			this.setIconImage(Toolkit.getDefaultToolkit().getImage(ProxyUtil
					.resolveUserPath("image/config.gif")));

		}
		catch (Exception ex) {
			// Any exception from building the components is only printed, which can leave the
			// frame partly built.
			ex.printStackTrace();
		}
	}

	/**
	 * A Properties result replaces the static properties, and a Byte result counts as failure and
	 * throws before anything is applied. Any other result leaves the previous properties in place.
	 * The properties are then pushed back into the controller and loaded into configStore under
	 * the section name main.
	 */
	public static void loadProperties() throws Exception {
		Object ret = sharedStore.loadConfig();
		if (ret instanceof Properties) {
			properties = (Properties) ret;
		}
		if (ret instanceof Byte) {
			throw new Exception();
		}
		sharedStore.apply(properties);
		configStore.init(properties, "main");
	}

	/**
	 * The title is left empty because callers set it afterwards, and findFrame matches frames on
	 * that title.
	 */
	public JInternalFrame createInternalFrame(JPanel panel) {
		JInternalFrame frame = new JInternalFrame("", true, // resizable
				true, // closable
				true, // maximizable
				true // iconifiable
		);
		frame.setContentPane(panel);
		frame.pack();

		return frame;
	}

	// Component initialization
	private void initComponents() throws Exception {
		this.setTitle(MainLauncher.appTitle);
		// The same config.gif loaded below also serves as the window icon set in the constructor.
		openFileIcon = new ImageIcon((ProxyUtil
				.resolveUserPath("image/openFile.gif")));

		closeFileIcon = new ImageIcon((ProxyUtil
				.resolveUserPath("image/closeFile.gif")));

		helpIcon = new ImageIcon((ProxyUtil
				.resolveUserPath("image/help.gif")));

		startIcon = new ImageIcon((ProxyUtil
				.resolveUserPath("image/start.gif")));

		stopIcon = new ImageIcon((ProxyUtil
				.resolveUserPath("image/stop.gif")));

		configIcon = new ImageIcon((ProxyUtil
				.resolveUserPath("image/config.gif")));

		contentPane = (JPanel) this.getContentPane();
		contentPane.setLayout(borderLayout);
		this.setSize(new Dimension(800, 600));

		fileMenu.setText("File");

		reconnectItem.setText("Reconnect to server");
		// Each action command set here must match a branch in actionPerformed; a command with no
		// matching branch is ignored.
		reconnectItem.setActionCommand("reconnect");
		reconnectItem.addActionListener(this);

		exitItem.setText("Exit");
		exitItem.setActionCommand("exit");
		exitItem.addActionListener(this);

		helpMenu.setText("Help");

		aboutItem.setText("About");
		aboutItem.setActionCommand("about");
		aboutItem.addActionListener(this);

		helpButton.setIcon(helpIcon);
		helpButton.setToolTipText("Help");
		helpButton.addActionListener(this);
		// Shares the about command with the Help menu item, so both open the same dialog.
		helpButton.setActionCommand("about");

		startAllButton.setToolTipText("Start All Proxy Service");
		startAllButton.setIcon(startIcon);
		startAllButton.setActionCommand("startall");
		startAllButton.addActionListener(this);

		stopAllButton.setToolTipText("Stop All Proxy Service");
		stopAllButton.setIcon(stopIcon);
		stopAllButton.setActionCommand("stopall");
		stopAllButton.addActionListener(this);

		configButton.setToolTipText("Config");
		configButton.setIcon(configIcon);
		// Uses the same command as the Config proxy server menu item.
		configButton.setActionCommand("configproxyserver");
		configButton.addActionListener(this);

		splitPane.setMinimumSize(new Dimension(60, 60));
		splitPane.setDividerSize(8);
		// The divider starts 120 pixels from the left, which gives the services tree a narrow
		// column.
		splitPane.setDividerLocation(120);
		splitPane.setOneTouchExpandable(true);
		scrollPane.setAutoscrolls(true);

		preferencesItem.setText("Preferences");
		preferencesItem.setActionCommand("preferencesconfig");
		preferencesItem.addActionListener(this);

		configServerItem.setText("Config proxy server");
		configServerItem.setActionCommand("configproxyserver");
		configServerItem.addActionListener(this);

		configMenu.setText("Config");

		toolBar.add(startAllButton, null);
		toolBar.add(stopAllButton, null);
		toolBar.add(configButton, null);
		toolBar.add(helpButton);
		fileMenu.add(reconnectItem);
		fileMenu.addSeparator();
		fileMenu.add(exitItem);
		configMenu.add(preferencesItem);
		configMenu.add(configServerItem);
		helpMenu.add(aboutItem);
		menuBar.add(fileMenu);
		menuBar.add(configMenu);
		menuBar.add(helpMenu);
		this.setJMenuBar(menuBar);
		contentPane.add(toolBar, BorderLayout.NORTH);
		contentPane.add(statusLabel, BorderLayout.SOUTH);
		contentPane.add(splitPane, BorderLayout.CENTER);

		BorderLayout flow = new BorderLayout();
		// If HOME_PAGE_URL is malformed, the error is only logged at debug level and showPage
		// receives a null URL.
		URL url = null;
		try {
			url = new URL(AppConstants.HOME_PAGE_URL);
		}
		catch (MalformedURLException ex) {
			if (log.isDebugEnabled()) {
				log.debug("", ex);
			}
		}
		htmlPanel = new HtmlBrowserPanel();
		// Added at the lowest possible layer so that internal frames added later at the default
		// layer are drawn above the browser page.
		desktopPane.add(htmlPanel, Integer.valueOf(Integer.MIN_VALUE));

		((HtmlBrowserPanel) htmlPanel).showPage(url);

		splitPane.add(desktopPane, JSplitPane.RIGHT);
		navigationPanel = new ServicesTreePanel(this);
		navigationPanel.setMinimumSize(new Dimension(109, 324));
		splitPane.add(navigationPanel, JSplitPane.LEFT);

		// JDesktopPane does not lay out its children, so the browser panel needs an explicit size;
		// the resize listener below keeps it matched to the right side of the split pane.
		htmlPanel.setSize(664, 600);
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				onResize(e);
			}
		});
	}

	/**
	 * Runs on every frame resize: it copies the size of the split pane's right component, the
	 * desktop pane, onto the browser panel and then repaints.
	 */
	public void onResize(ComponentEvent e) {
		splitPane.setSize(splitPane.getWidth(), splitPane.getHeight());
		htmlPanel.setSize(splitPane.getRightComponent().getSize());
		repaint();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Branches on the command string set in initComponents. The startall and stopall commands
		// send a one-element list holding the name all.
		String event = e.getActionCommand();
		if (event.equals("exit")) {
			exitApp();
		}
		else if (event.equals("about")) {
			showAboutDialog();
		}
		else if (event.equals("reconnect")) {
			// Reloads the launcher's configuration before reconnecting; the properties from the
			// server are not reloaded here.
			MainLauncher.loadConfig();
			connectConfigServer();
		}
		else if (event.equals("configproxyserver")) {
			showProxyConfig();
		}
		else if (event.equals("startall")) {
			Vector names = new Vector();
			names.addElement("all");
			startServices(names);
		}
		else if (event.equals("stopall")) {
			Vector names = new Vector();
			names.addElement("all");
			stopServices(names);
		}
		else if (event.equals("preferencesconfig")) {
			showPreferences();
		}
	}

	public void exitApp() {
		System.exit(0);
	}

	public void showAboutDialog() {
		AboutDialog dlg = new AboutDialog(this);
		Dimension d = dlg.getPreferredSize();
		Dimension frmSize = getSize();
		Point loc = getLocation();
		// Centres the dialog over this frame. For example, an 800 by 600 frame at (100, 50) and a
		// 300 by 200 dialog give a position of (350, 250).
		dlg.setLocation((frmSize.width - d.width) / 2 + loc.x,
				(frmSize.height - d.height) / 2 + loc.y);
		dlg.setModal(true);
		dlg.show();
	}

	// Overridden so we can exit when window is closed
	@Override
	protected void processWindowEvent(WindowEvent e) {
		// The parent handles the event first; closing the window then ends the whole process
		// rather than only hiding the frame.
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			exitApp();
		}
	}

	/**
	 * Returns the controller's connect result and shows an error dialog when it is false; both
	 * callers in this class ignore the returned value.
	 */
	public boolean connectConfigServer() {
		boolean connected = sharedStore.connect();
		if (!connected) {
			JOptionPane.showMessageDialog(this, "Connect configure server failed , please check network.\n"
					+ "Make sure that configure server is running.",
					"Error message", JOptionPane.ERROR_MESSAGE);
		}
		return connected;
	}

	public void startServices(Vector names) {
		// An empty list returns without contacting the server, and a negative result from the
		// controller is shown as a failure dialog.
		if (names.size() == 0) {
			return;
		}
		if (sharedStore.start(names) < 0) {
			JOptionPane.showMessageDialog(this, "Start service failed, please check network.\n"
					+ "Make sure that configure server is running.",
					"Error message", JOptionPane.ERROR_MESSAGE);
		}
	}

	public void stopServices(Vector names) {
		// Follows the same rules as startServices, but uses the controller's stop call.
		if (names.size() == 0) {
			return;
		}
		if (sharedStore.stop(names) < 0) {
			JOptionPane.showMessageDialog(this, "Stop service failed, please check network.\n"
					+ "Make sure that configure server is running.",
					"Error message", JOptionPane.ERROR_MESSAGE);
		}
	}

	public void setStatus(String message) {
		this.statusLabel.setText(message);
	}

	public void showProxyConfig() {
		// Reuses an open frame with this title if one exists; otherwise it creates a new frame and
		// gives it the title.
		JInternalFrame frame = findFrame(desktopPane, "Proxy configure");
		if (frame == null) {
			frame = createInternalFrame(new ProxyServerConfigPanel());

			desktopPane.add(frame);
			frame.setTitle("Proxy configure");
		}
		// setMaximum and setSelected can throw when vetoed; the exception is ignored so that the
		// frame is still shown.
		try {
			frame.setMaximum(true);
			frame.toFront();
			frame.setSelected(true);
		}
		catch (Exception ignore) {
		}
		frame.show();
	}

	private JInternalFrame findFrame(JDesktopPane desktopPane, String configName) {

		// Returns the first internal frame whose title equals configName, ignoring case, or null
		// if none does. It searches the desktopPane field rather than the argument, which both
		// callers pass anyway.
		JInternalFrame[] frames = this.desktopPane.getAllFrames();
		for (int i = 0; i < frames.length; i++) {
			if (configName.equalsIgnoreCase(frames[i].getTitle())) {
				return frames[i];
			}
		}
		return null;
	}

	public void showPreferences() {

		JInternalFrame frame = findFrame(desktopPane, "Preferences");
		if (frame == null) {
			// This panel reads from the launcher's properties, not the static properties loaded
			// from the server, and receives them before its components are built.
			AbstractConfigPanel panel = new AdminServerConfigPanel();
			panel.setStore(MainLauncher.properties);
			panel.createComponents();
			frame = createInternalFrame(panel);
			desktopPane.add(frame);
			frame.setTitle("Preferences");
		}
		try {
			// The frame is packed to its preferred size instead of maximized, unlike the proxy
			// configuration frame.
			frame.pack();
			frame.toFront();
			frame.setSelected(true);
		}
		catch (Exception ignore) {
		}
		frame.show();
	}

}
