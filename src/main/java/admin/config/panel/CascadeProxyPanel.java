/*
 * Extends the listen-address settings panel with inputs for forwarding to a cascaded upstream
 * proxy: an enable checkbox, server IP and port fields, and an Advanced button. createComponents
 * appends these rows below the superclass's rows in the shared contentPanel grid. loadSettings and
 * saveSettings move the values between the widgets and configStore, and actionPerformed opens a
 * modal dialog for the socks proxy chain. Each overridden method runs the superclass's handling
 * first.
 */
package admin.config.panel;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import ui.DialogUtil;
import ui.NumberField;

public class CascadeProxyPanel extends ListenAddressConfigPanel {

    JCheckBox cascadeCheckBox = null;
    JTextField cascadeIpField = null;
    JLabel cascadeIpLabel = null;
    JLabel cascadePortLabel = null;
    NumberField cascadePortField = null;
    JButton advancedButton = null;

    @Override
    void initialize() throws Exception {
        super.initialize();
    }

    @Override
    public void createComponents() {
        super.createComponents();
        cascadeCheckBox = new JCheckBox("Enable Cascaded Proxy");
        cascadeIpLabel = new JLabel("Cascaded server IP");
        cascadeIpField = new JTextField();
        cascadePortLabel = new JLabel("Cascaded server port");
        // 65535 is the highest TCP port number.
        cascadePortField = new NumberField(false, 65535L);
        advancedButton = new JButton("Advanced");
        advancedButton.setActionCommand("advanced");
        // The panel itself handles the button. actionPerformed dispatches on the "advanced"
        // command set just above, after the superclass's handling.
        advancedButton.addActionListener(this);

        // Placement continues from the grid position the superclass left in constraints. The
        // checkbox spans both columns, and each later row puts a label in column 0 and its input
        // in column 1.
        constraints.gridwidth = 2;
        contentPanel.add(cascadeCheckBox, constraints);
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.gridwidth = 1;
        contentPanel.add(cascadeIpLabel, constraints);
        constraints.gridx++;
        contentPanel.add(cascadeIpField, constraints);
        constraints.gridx = 0;
        constraints.gridy++;
        contentPanel.add(cascadePortLabel, constraints);
        constraints.gridx++;
        contentPanel.add(cascadePortField, constraints);
        constraints.gridy++;
        constraints.gridx = 1;
        contentPanel.add(advancedButton, constraints);
        // Leaves constraints at the start of a fresh row so a subclass can keep adding components
        // below.
        constraints.gridy++;
        constraints.gridx = 0;
        // The IP and port fields follow the checkbox only when its selection changes. Until then
        // they keep whatever enabled state they were created with.
        cascadeCheckBox.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if(cascadeCheckBox.isSelected()) {
                    cascadeIpField.setEnabled(true);
                    cascadePortField.setEnabled(true);
                }
                else {
                    cascadeIpField.setEnabled(false);
                    cascadePortField.setEnabled(false);
                }
            }
        });
    }

    @Override
    public void loadSettings() {
        super.loadSettings();
        cascadeCheckBox.setSelected(configStore.getBoolean("isCascade", false));
        cascadeIpField.setText(configStore.getString("cascadeProxyIP", "127.0.0.1").trim());
        cascadePortField.setText("" + configStore.getInt("cascadeProxyPort", 80));
    }

    @Override
    public void saveSettings() {
        super.saveSettings();
        // The superclass's settings are still saved for the socks section, but the cascade keys
        // are not written there. SocksConfigPanel hides these inputs and points users to the
        // Advanced dialog instead.
        if (configStore.getConfigSection().equals("socks")) {
            return;
        }
        configStore.setBoolean("isCascade", cascadeCheckBox.isSelected());
        // The port is stored as its trimmed text, not parsed into a number.
        configStore.setValue("cascadeProxyPort", cascadePortField.getText().trim());
        configStore.setValue("cascadeProxyIP", cascadeIpField.getText().trim());
        logger.debug(getName() + ":" + cascadeIpField.getText());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        super.actionPerformed(e);
        if (e.getActionCommand().equals("advanced")) {
            // The chain panel's components must exist before the dialog wraps it. Its settings are
            // loaded only after the dialog is built.
            ProxySettingsPanel panel = new ProxySettingsPanel("socksProxyChain");
            if (panel instanceof AbstractConfigPanel) {
                ((AbstractConfigPanel)panel).createComponents();
            }
            Container c = null;
            ConfigDialog dialog = null;
            int objectType = 0;
            // Walk up the parents to the enclosing frame or dialog.
            while (true) {
                // The walk starts at this panel's parent. objectType records whether it stopped at
                // a Frame (0) or a Dialog (1), so the matching ConfigDialog constructor can be
                // used.
                if (c == null) {
                    c = getParent();
                }
                if (c instanceof Frame) {
                    objectType = 0;
                    break;
                } else if (c instanceof Dialog) {
                    objectType = 1;
                    break;
                }
                c = c.getParent();
            }
            app.config.ServerConfig chainStore = null;
            // Both branches build a modal dialog that shares this panel's configStore.
            if (objectType == 0) {
                dialog = new ConfigDialog((Frame) c, "Socks Proxy Chain Configure",
                        true, panel, configStore);
            } else {
                dialog = new ConfigDialog((Dialog) c, "Socks Proxy Chain Configur",
                        true, panel, configStore);
            }
            if (panel instanceof AbstractConfigPanel) {
                ((AbstractConfigPanel)panel).loadSettings();
            }
            DialogUtil.showDialog(dialog);
        }
    }
}
