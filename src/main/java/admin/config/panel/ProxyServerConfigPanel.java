/*
 * Groups several AbstractConfigPanel editors in tabs that all work on one shared
 * ConfigHolder.properties object, with buttons to close, apply and restore. loadSettings reloads
 * that object, hands it to every editor, builds the editors' components on the first call only,
 * and then has each editor read its values. saveSettings has each editor write its values back and
 * then reports whether the store is ready. The initialized flag separates the first load, which
 * initUi runs, from later reloads.
 */
package admin.config.panel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.apache.log4j.Logger;

import app.log.LogConfig;
import settings.StoreStatus;
import ui.DialogUtil;

public class ProxyServerConfigPanel extends JPanel implements ActionListener
{
	BorderLayout layout = new BorderLayout();
	JTabbedPane tabbedPane = new JTabbedPane();

	AbstractConfigPanel generalPanel = new GeneralConfigPanel();
	AbstractConfigPanel serverPanel = new HttpProxyConfigPanel();
	/**
	 * A second GeneralConfigPanel instance, loaded and saved alongside generalPanel.
	 */
	AbstractConfigPanel logPanel = new GeneralConfigPanel();
	AbstractConfigPanel proxyPanel = new SocksConfigPanel();
	AbstractConfigPanel securityPanel = new SecurityConfigPanel();
	AbstractConfigPanel advancedPanel = new AdvancedConfigPanel();

	JPanel buttonPanel = new JPanel();
	JButton applyButton = new JButton();
	JButton closeButton = new JButton();
	JButton okButton = new JButton();
	JButton restoreButton = new JButton();
	private FlowLayout buttonLayout = new FlowLayout();

	private boolean initialized = false;
	private static Logger logger = LogConfig.getLogger("com.elviro.client.admin.gui.ProxyServerConfigPanel");

	public ProxyServerConfigPanel()
	{
		try
		{
			initUi();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	void initUi() throws Exception
	{

		this.setLayout(layout);
		this.setMinimumSize(new Dimension(400, 300));
		this.setPreferredSize(new Dimension(400, 300));
		applyButton.setText("Apply");
		applyButton.setToolTipText("Save to file, then the engine will read the file");
		applyButton.setActionCommand("apply");
		applyButton.addActionListener(this);
		closeButton.setToolTipText("");
		closeButton.setText("Close");
		closeButton.setActionCommand("close");
		closeButton.addActionListener(this);
		okButton.setText("Ok");
		okButton.setActionCommand("ok");
		okButton.addActionListener(this);
		restoreButton.setActionCommand("reload");
		restoreButton.setText("Restore");
		restoreButton.setToolTipText("Reload from file");
		restoreButton.addActionListener(this);
		buttonPanel.setLayout(buttonLayout);
		// 2 is FlowLayout.RIGHT, so the buttons line up on the right.
		buttonLayout.setAlignment(2);
		this.add(tabbedPane, BorderLayout.CENTER);
		// Called while initialized is still false, so this first load also creates each editor's
		// components before the editors are added as tabs.
		loadSettings();
		tabbedPane.add(serverPanel, serverPanel.getName());
		tabbedPane.add(logPanel, logPanel.getName());
		tabbedPane.add(proxyPanel, proxyPanel.getName());
		tabbedPane.add(securityPanel, securityPanel.getName());
		tabbedPane.add(advancedPanel, advancedPanel.getName());
		this.add(buttonPanel, BorderLayout.SOUTH);
		buttonPanel.add(closeButton, null);
		buttonPanel.add(applyButton, null);
		buttonPanel.add(restoreButton, null);

		// From here on, Restore reloads values without creating components again.
		initialized = true;
	}

	void handleNoop(ActionEvent event)
	{

	}

	@Override
	public void actionPerformed(ActionEvent event)
	{

		String key = event.getActionCommand();

		if ( key.equals("ok") )
		{
			saveAndClose();
		}
		else if ( key.equals("apply") )
		{
			saveSettings();
		}
		else if ( key.equals("close") )
		{
			DialogUtil.closeWindow(this);
		}
		else if ( key.equals("reload") )
		{
			loadSettings();
		}
	}

	public void loadSettings()
	{
		try
		{
			// Reloads the shared properties first, so every editor below is handed the same fresh
			// object.
			ConfigHolder.loadProperties();
			generalPanel.setStore(ConfigHolder.properties);
			serverPanel.setStore(ConfigHolder.properties);
			logPanel.setStore(ConfigHolder.properties);
			proxyPanel.setStore(ConfigHolder.properties);
			securityPanel.setStore(ConfigHolder.properties);
			advancedPanel.setStore(ConfigHolder.properties);
			if (!initialized)
			{
				generalPanel.createComponents();
				serverPanel.createComponents();
				logPanel.createComponents();
				proxyPanel.createComponents();
				securityPanel.createComponents();
				advancedPanel.createComponents();
			}

			// Points each editor's config store at the same properties object, so all editors read
			// and write one set of values.
			generalPanel.getConfigStore().setProperties(ConfigHolder.properties);
			serverPanel.getConfigStore().setProperties(ConfigHolder.properties);
			logPanel.getConfigStore().setProperties(ConfigHolder.properties);
			proxyPanel.getConfigStore().setProperties(ConfigHolder.properties);
			securityPanel.getConfigStore().setProperties(ConfigHolder.properties);
			advancedPanel.getConfigStore().setProperties(ConfigHolder.properties);

			generalPanel.loadSettings();
			serverPanel.loadSettings();
			logPanel.loadSettings();
			proxyPanel.loadSettings();
			advancedPanel.loadSettings();
			securityPanel.loadSettings();
		}
		catch (Exception e)
		{
			// Any failure in loading, building or reading stops the remaining steps and shows this
			// message instead.
			JOptionPane.showMessageDialog(this, "Load properties error , please check network.\nClose this internal frame and reconnect the server.\nError message:" + e.getMessage(), "Error message", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
	}

	void saveSettings()
	{
		// Only serverPanel's store is checked; loadSettings gives every editor the same properties
		// object, so this one stands for all of them.
		if (serverPanel.getConfigStore().getProperties() == null)
		{
			logger.error("The properties of ConfigTool is null.Please check network!");

			JOptionPane.showMessageDialog(this, "The properties of ConfigTool is null.Please check network!", "Error message", JOptionPane.ERROR_MESSAGE);
			return;
		}

		generalPanel.saveSettings();
		serverPanel.saveSettings();
		logPanel.saveSettings();
		proxyPanel.saveSettings();
		securityPanel.saveSettings();
		advancedPanel.saveSettings();
		// The status is set after every editor has saved, and isReady below then decides which
		// message is shown.
		serverPanel.getConfigStore().setStatus(new StoreStatus(ConfigHolder.sharedStore));

		if (serverPanel.getConfigStore().isReady())
		{
			JOptionPane.showMessageDialog(this, "Save properties successfully.\n" + "If you want to apply new settings to some proxy services,\n" + "you should restart the proxy service(s).", "Message", JOptionPane.INFORMATION_MESSAGE);
		}
		else
		{
			JOptionPane.showMessageDialog(this, "Save properties failed.Please check network!", "Error message", JOptionPane.ERROR_MESSAGE);
		}
	}

	void saveAndClose()
	{
		saveSettings();
		// Closes even when the save reported a failure, since saveSettings only shows a message.
		DialogUtil.closeWindow(this);
	}

}
