/*
 * Edits the client's USB key settings: an enable checkbox, a PID field and a user PIN field, all
 * loaded from ConfigStore by initData. Applying through importSetting saves the values, resets
 * UsbKeyDevice and configures it again; if configure throws, it shows a warning and calls
 * MainFrame.exit(-1, true). showDialog opens the panel modally and, if USB key use is enabled once
 * it closes, applies the settings again without the success message. validateInputs reopens the
 * dialog until the PID is 8 characters and the PIN is 16.
 */
package com.elviro.vpn.gui.usb;

import app.i18n.ResourceManager;
import com.elviro.common.ui.DocumentFactory;
import com.elviro.common.ui.SettingPanel;
import com.elviro.vpn.common.ConfigStore;
import com.elviro.vpn.common.VpnSettings;
import com.elviro.vpn.gui.MainFrame;
import vpn.usbkey.UsbKeyDevice;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class ClientUsbKeyPanel extends SettingPanel
{
    /**
     * Created by getInstance, which loads the stored values only at that first creation.
     */
    private static ClientUsbKeyPanel instance = null;
    private JCheckBox enableCheckBox = null;
    private JTextField pidField = null;
    private JTextField userPinField = null;
    /**
     * While true, importSetting shows the success message after a successful configure. showDialog
     * sets it to false just before its extra apply, and importSetting sets it back to true at the
     * end, so only that one call runs silently.
     */
    private boolean suppressSuccessMessage = true;
    boolean changed = true;

    /**
     * Later calls return the same object without reloading, so callers that need the current
     * stored values go through initData or showDialog.
     */
    public static ClientUsbKeyPanel getInstance()
    {
        if (instance == null)
        {
            instance = new ClientUsbKeyPanel();
            instance.initData();
        }
        return instance;
    }

    public ClientUsbKeyPanel()
    {
        // The inherited secondary button is hidden, so the panel offers a single apply action.
        buildPanel();
        primaryButton.setText(ResourceManager.getDefaultString("apply"));
        secondaryButton.setVisible(false);
    }

    @Override
    public void buildPanel()
    {
        setName(ResourceManager.getBundleString("usb", "usbKeySetting"));
        // Set before super.buildPanel runs, so the inherited layout can take it into account.
        buttonPosition = "North";
        super.buildPanel();

        // Each row resets gridx to 0 and advances gridy, with the label in column 0 and the
        // control in column 1.
        constraints.gridx = 0;
        constraints.gridy++;
        contentPanel.add(new JLabel(ResourceManager.getBundleString("usb", "enableUSBKey")), constraints);
        constraints.gridx++;
        enableCheckBox = new JCheckBox();
        contentPanel.add(enableCheckBox, constraints);

        constraints.gridx = 0;
        constraints.gridy++;
        // The description spans both columns, and gridwidth goes back to 1 so the later rows use
        // two columns again.
        constraints.gridwidth = 2;
        JTextArea desc = new JTextArea();
        desc.setText(ResourceManager.getBundleString("usb", "usbKeySettingDesc"));
        desc.setEditable(false);
        contentPanel.add(desc, constraints);
        constraints.gridwidth = 1;

        constraints.gridx = 0;
        constraints.gridy++;
        contentPanel.add(new JLabel("PID"), constraints);
        constraints.gridx++;
        pidField = new JTextField();
        // Caps the PID at 8 alphanumeric characters, the exact length validateInputs requires.
        pidField.setDocument(DocumentFactory.createLimitedAlphanumericDocument(8));
        contentPanel.add(pidField, constraints);

        constraints.gridx = 0;
        constraints.gridy++;
        contentPanel.add(new JLabel(ResourceManager.getDefaultString("user") + ResourceManager.getSpacer() + "PIN"), constraints);
        constraints.gridx++;
        userPinField = new JTextField();
        // Caps the PIN at 16 alphanumeric characters, matching the length validateInputs requires.
        userPinField.setDocument(DocumentFactory.createLimitedAlphanumericDocument(16));
        contentPanel.add(userPinField, constraints);
    }

    @Override
    public void initData()
    {
        // Missing keys fall back to a cleared checkbox and an empty PIN, and the PIN is stored
        // encrypted, so it is decrypted here.
        enableCheckBox.setSelected(ConfigStore.getBoolean("usbKey", false));
        pidField.setText(ConfigStore.getString("usbPid"));
        userPinField.setText(ConfigStore.getDecryptedString("usbUserPin", ""));
    }

    @Override
    protected void importSetting()
    {
        // Trimmed values are what get stored and passed to the device, so surrounding spaces never
        // reach ConfigStore.
        String pid = pidField.getText().trim();
        String userPin = userPinField.getText().trim();

        // The settings are saved before the device is touched, so they stay saved even when
        // configure throws and the exit path runs.
        ConfigStore.setEncryptedString("usbUserPin", userPin);
        ConfigStore.setString("usbPid", pid);
        ConfigStore.setBoolean("usbKey", enableCheckBox.isSelected());

        // reset usb key
        UsbKeyDevice.getInstance().reset();

        try
        {
            UsbKeyDevice.getInstance().configure(pid, userPin, null, true, null, true);
        }
        catch (Exception e)
        {
            JOptionPane.showMessageDialog(null, ResourceManager.getBundleString("usb", "usbKeyConfiguredWronglyVPNExit"),
                    ResourceManager.getDefaultString("warning"), JOptionPane.WARNING_MESSAGE);
            MainFrame.exit(-1, true);
        }

        // Needs both a configured device and the flag. A configure that returns normally but
        // leaves the device unconfigured shows no message at all.
        if (UsbKeyDevice.getInstance().isConfigured() && suppressSuccessMessage)
        {
            JOptionPane.showMessageDialog(null, ResourceManager.getBundleString("usb", "clientUSBKeyConfigured"), ResourceManager.getDefaultString("message"),
                    JOptionPane.INFORMATION_MESSAGE);
        }

        // Restores the default so the next apply shows its success message again.
        suppressSuccessMessage = true;
    }

    /**
     * Each call builds a new PanelDialog and reloads the stored values. Because the dialog is
     * modal, setVisible blocks until it closes, and only then does the quiet re-apply run.
     */
    public void showDialog()
    {
        com.elviro.common.ui.PanelDialog dialog = new com.elviro.common.ui.PanelDialog(this);
        initData();

        dialog.setNormalMode(true);
        dialog.setSize(750, 360);
        com.elviro.common.CommonUtils.centerOnScreen(dialog);
        dialog.setModal(true);
        dialog.setVisible(true);

        // apply the settings again once the dialog is closed, without the success message
        if (VpnSettings.getInstance().isUsbKeyEnabled())
        {
            suppressSuccessMessage = false;
            importSetting();
        }
    }

    public void validateInputs()
    {
        // For example, a 7-character PID, or a PIN of 15 characters after trimming, brings the
        // main frame forward, warns, and opens the dialog again.
        if (pidField.getText().trim().length() != 8 || userPinField.getText().trim().length() != 16)
        {
            MainFrame.showMainFrame();
            JOptionPane.showMessageDialog(null, "Please input correct PID and User PIN", ResourceManager.getDefaultString("warning"), JOptionPane.WARNING_MESSAGE);
            showDialog();
        }
    }
}
