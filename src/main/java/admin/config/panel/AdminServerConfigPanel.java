/*
 * Edits the admin console settings held in the proxyadmin config section: the listen and manager
 * IP addresses, the splash flag, and an HTTP proxy host and port that can be edited only while the
 * use-proxy box is ticked. initialize picks the section and status before the base
 * createComponents initializes the store. createComponents then lays out the fields in the
 * inherited grid and ends by calling loadSettings. The Ok button checks the manager address,
 * copies the proxy choice into the JVM's http.proxyHost and http.proxyPort system properties,
 * writes the values through saveSettings and reports the store's state.
 */
package admin.config.panel;

import app.proxy2.ProxyManager;
import com.elviro.common.NotifyPayload;
import ui.DialogUtil;
import widgets.IpAddressField;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 *
 * This panel represents the management console server setting. It can set config
 * manage server.
 */
public class AdminServerConfigPanel
        extends AbstractConfigPanel
        implements ActionListener {

    protected JPanel mainPanel;

    /**
     * Right-aligned flow layout for the Ok, Default and Close row placed at the bottom of the
     * panel.
     */
    protected FlowLayout buttonLayout;

    protected JButton closeButton;

    protected JButton defaultButton;

    protected JButton saveButton;

    protected IpAddressField managerAddressField;

    protected IpAddressField listenAddressField;

    protected JLabel listenAddressLabel;

    protected JLabel managerAddressLabel;

    protected JCheckBox allowRemoteManageCheckBox;

    protected JCheckBox showSplashCheckBox;

    protected JCheckBox useProxyCheckBox;

    /**
     * Host and port editor for the HTTP proxy; its enabled state follows useProxyCheckBox.
     */
    protected NotifyPayload proxyPanel;

    public AdminServerConfigPanel() {
        try {
            // The inherited constructor has already run initialize once, so this call runs it a
            // second time.
            initialize();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    void initialize() throws Exception {
        super.initialize();
        // Set here because the base createComponents initializes the store with
        // getConfigSection(), and falls back to "main" only when that is null.
        this.configStore.setConfigSection("proxyadmin");
        this.configStore.setStatus(MainLauncher.optionsStore);
    }

    @Override
    public void createComponents() {
        super.createComponents();
        mainPanel = new JPanel();
        buttonLayout = new FlowLayout();
        closeButton = new JButton();
        saveButton = new JButton();
        defaultButton = new JButton();
        managerAddressField = new IpAddressField();
        listenAddressField = new IpAddressField();
        listenAddressLabel = new JLabel();
        managerAddressLabel = new JLabel();
        allowRemoteManageCheckBox = new JCheckBox();
        showSplashCheckBox = new JCheckBox();
        useProxyCheckBox = new JCheckBox();

        proxyPanel = new NotifyPayload();
        // Keeps proxyPanel enabled exactly while the box is ticked; it fires on each selection
        // change, including changes made by loadSettings and by the Default button.
        useProxyCheckBox.addChangeListener(new ChangeListener(){
           @Override
           public void stateChanged(ChangeEvent ce) {
               if(!useProxyCheckBox.isSelected()){
                   proxyPanel.setEnabled(false);

               }else{
                   proxyPanel.setEnabled(true);
               }

           }

        });
        this.setLayout(borderLayout);
        this.mainPanel.setLayout(buttonLayout);
        this.closeButton.setText("Close");
        this.closeButton.setActionCommand("close");
        this.closeButton.addActionListener(this);
        this.saveButton.setText("Ok");
        this.saveButton.setActionCommand("save");
        this.saveButton.addActionListener(this);
        this.defaultButton.setText("Default");
        this.defaultButton.setActionCommand("default");
        this.defaultButton.addActionListener(this);
        this.buttonLayout.setAlignment(FlowLayout.RIGHT);
        this.managerAddressLabel.setText("Config Server Address");
        this.listenAddressLabel.setText("Config Server Listen Address");
        this.allowRemoteManageCheckBox.setText("Allow remote manage");
        this.showSplashCheckBox.setText("Allow display splash window");
        this.useProxyCheckBox.setText("Use http proxy access internet");
        this.add(this.contentPanel, BorderLayout.CENTER);
        this.add(this.mainPanel, BorderLayout.SOUTH);
        this.mainPanel.add(this.saveButton, null);
        this.mainPanel.add(this.defaultButton, null);
        this.mainPanel.add(this.closeButton, null);
        // Placeholder only; loadSettings at the end of this method replaces it with the stored
        // value.
        this.managerAddressField.setText("127.0.0.1");

        contentPanel.setLayout(gridLayout);
        // Rows traced from the base's (0,0): the listen label and field go on row 0 and the
        // manager label and field on row 1. Row 2 stays empty because gridy is raised twice before
        // the two-column splash box on row 3, then the proxy box goes on row 4 and proxyPanel on
        // row 5.
        contentPanel.add(this.listenAddressLabel, constraints);
        constraints.gridx = 1;
        contentPanel.add(this.listenAddressField, constraints);
        constraints.gridy++;
        constraints.gridx = 0;
        contentPanel.add(this.managerAddressLabel, constraints);
        constraints.gridx = 1;
        contentPanel.add(this.managerAddressField, constraints);
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.gridwidth = 2;
        constraints.gridx = 0;
        constraints.gridy++;
        contentPanel.add(this.showSplashCheckBox, constraints);
        constraints.gridx = 0;
        constraints.gridy++;
        contentPanel.add(this.useProxyCheckBox, constraints);
        constraints.gridx = 0;
        constraints.gridy++;
        contentPanel.add(proxyPanel, constraints);

        // Restores single-column cells so the shared constraints do not carry the two-column span
        // any further.
        constraints.gridwidth = 1;
        // Called last so that every component it fills already exists.
        loadSettings();
    }

    /**
     * load from the config store and set values to components.
     */
    @Override
    public void loadSettings() {
        this.managerAddressField.setText(this.configStore.getString(
                "manangeServer",
                "127.0.0.1"));
        this.listenAddressField.setText(this.configStore.getString("listenAddr",
                "127.0.0.1"));
        if (!this.managerAddressField.isValidAddress()) {
            this.logger.error("Wrong ip address. Set default ip now.");
            this.managerAddressField.setText("127.0.0.1");
        }

        boolean isRemote = this.configStore.getBoolean("allowRemoteManage",
                false);
        this.allowRemoteManageCheckBox.setSelected(isRemote);

        boolean showSplash = this.configStore.getBoolean("showSplash", true);
        this.showSplashCheckBox.setSelected(showSplash);

        useProxyCheckBox.setSelected(configStore.getBoolean("useProxy", false));

        this.proxyPanel.setProxyHost(configStore.getString("proxyHost",
                                                          "127.0.0.1"));
        this.proxyPanel.setProxyPort(configStore.getInt("proxyPort", 80));

        // Needed because setSelected raises no change event when the value is unchanged. On a
        // first load with useProxy false the box is already clear, so the listener never runs and
        // proxyPanel would otherwise stay enabled.
        if(useProxyCheckBox.isSelected()){
             proxyPanel.setEnabled(true);
         }else{
             proxyPanel.setEnabled(false);
         }

   }

    @Override
    public void actionPerformed(ActionEvent e) {

        String cmd = e.getActionCommand();
        // An invalid manager address goes to saveSettings only for its error dialog, then returns
        // without setting the proxy properties or closing the window.
        if (cmd.equals("save")) {
            if (!this.managerAddressField.isValidAddress()) {
                this.saveSettings();
                return;
            }
            // The proxy choice takes effect at once for the running JVM; turning it off sets the
            // host to an empty string and the port to 80.
            if(useProxyCheckBox.isSelected()){
                System.setProperty("http.proxyHost",
                                         proxyPanel.getProxyHost());
              System.setProperty("http.proxyPort",
                                 proxyPanel.getProxyPort() +"");

            }else{

              System.setProperty("http.proxyHost", "");
              System.setProperty("http.proxyPort", "80");
            }
            this.saveSettings();
            // isReady() on the store decides which message appears, and only the success path
            // closes the enclosing window.
            if (!this.configStore.isReady()) {
                JOptionPane.showMessageDialog(DialogUtil.findWindow(this),
                                              "Save properties error , please check the file \"" +
                                              ProxyManager.propertiesFile + "\".",
                                              "Error message",
                                              JOptionPane.ERROR_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(DialogUtil.findWindow(this),
                                              "Save prefrence properties successfully.",
                                              "Message",
                                              JOptionPane.INFORMATION_MESSAGE);
                DialogUtil.closeWindow(this);
            }
        } else if (cmd.equals("close")) {
            DialogUtil.closeWindow(this);
        } else if (cmd.equals("default")) {
            // Resets both addresses, ticks the splash box and clears proxy use, which disables
            // proxyPanel through the listener; the proxy host and port keep their values, and
            // nothing is stored until Ok is pressed.
            this.listenAddressField.setText("127.0.0.1");
            this.managerAddressField.setText("127.0.0.1");
            this.showSplashCheckBox.setSelected(true);
            this.useProxyCheckBox.setSelected(false);

        }
    }

    /**
     * save the component values to config store.
     */
    @Override
    public void saveSettings() {
        // Checks the address again so that a direct call also refuses an invalid manager address;
        // nothing is written in that case.
        if (!this.managerAddressField.isValidAddress()) {
            JOptionPane.showMessageDialog(DialogUtil.findWindow(this),
                                          "The inputed value is invalid, please check it again.",
                                          "Error message",
                                          JOptionPane.ERROR_MESSAGE);
        } else {
            // Addresses are stored from IpAddressField.toString(), not getText(), and the port is
            // stored through setLong although loadSettings reads it with getInt.
            this.configStore.setValue("manangeServer",
                                      this.managerAddressField.toString());
            this.configStore.setValue("listenAddr",
                                      this.listenAddressField.toString());
            this.configStore.setValue("proxyHost",
                                      this.proxyPanel.getProxyHost());
            this.configStore.setLong("proxyPort",
                                     this.proxyPanel.getProxyPort());
            this.configStore.setBoolean("showSplash",
                                        this.showSplashCheckBox.isSelected());

            this.configStore.setBoolean("useProxy",
                    this.useProxyCheckBox.isSelected());

        }
    }

    @Override
    public void setStore(Object store) {
        try {
            this.properties = (Properties) store;
        } catch (Exception me) {
            this.logger.error("The store body isn't properties.");
        }
    }

}
