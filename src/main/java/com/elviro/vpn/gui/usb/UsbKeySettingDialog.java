/*
 * Manages bindings between users and USB keys. The panel lists the users from the database, shows
 * the selected user's stored binding, and lets the operator initialise a new key or modify an
 * existing one, or import and export bindings as a properties file. initData fills the user list
 * and calls refreshFields, which sets the Init/Modify radios and the fields from UsbKeyStore.
 * itemStateChanged then keeps field editability and contents in step with the radios and the
 * selection. saveSetting drives the device through configure, PID readback, cert writing and
 * backup, status setting, PIN change and verify, and then stores the resulting UsbBinding.
 */
package com.elviro.vpn.gui.usb;

import app.cluster.sync.ClusterService;
import app.hibernate.HibernateHelper;
import app.i18n.ResourceManager;
import com.elviro.common.ui.SettingPanel;
import com.elviro.vpn.common.type.User;
import vpn.usbkey.UsbBinding;
import vpn.usbkey.UsbKeyDevice;
import vpn.usbkey.UsbKeyStore;

import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class UsbKeySettingDialog extends SettingPanel implements ItemListener
{
    private JRadioButton initRadio = new JRadioButton("Init");
    private JRadioButton modifyRadio = new JRadioButton("Modify");
    private JPanel radioPanel = new JPanel();
    private JComboBox userComboBox = new JComboBox();
    /**
     * Read-only. Its initial text lasts only until refreshFields finds a selected user, which
     * replaces it with that user's stored hardware id or clears it.
     */
    private JTextField hardwareIdField = new JTextField("123456");
    private JTextField pidField = new JTextField();
    private JTextField userPinField = new JTextField();
    private JTextField spareField = new JTextField();
    private static UsbKeySettingDialog instance = null;
    /**
     * Static and read by buildPanel, initData, saveSetting and showDialog. It must be set before
     * getInstance first builds the panel, because the layout is built only once; main does this.
     */
    private static boolean standaloneMode = false;

    /**
     * Unlike the client panel, this does not load any data; showDialog calls initData each time it
     * opens.
     */
    public static synchronized UsbKeySettingDialog getInstance()
    {
        if (instance == null)
        {
            instance = new UsbKeySettingDialog();
        }

        return instance;
    }

    private UsbKeySettingDialog()
    {
        buildPanel();
    }

    @Override
    public void buildPanel()
    {
        setName(ResourceManager.getBundleString("usb", "usbKeySetting"));
        buttonPosition = "North";
        super.buildPanel();
        if (standaloneMode)
        {
            secondaryButton.setVisible(false);
        }

        radioPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 108, 5));
        radioPanel.add(initRadio);
        radioPanel.add(modifyRadio);
        // The ButtonGroup makes the two radios exclusive, and both notify this panel, so switching
        // between them updates field editability.
        ButtonGroup radioGroup = new ButtonGroup();
        radioGroup.add(initRadio);
        radioGroup.add(modifyRadio);
        initRadio.addItemListener(this);
        modifyRadio.addItemListener(this);
        primaryButton.setText("Import");
        secondaryButton.setText("Export");
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.gridwidth = 2;
        contentPanel.add(radioPanel, constraints);
        constraints.gridwidth = 1;
        // Without this row in standalone mode, the combo box stays empty, so refreshFields always
        // selects Init and no user name is written to the key.
        if (!standaloneMode)
        {
            constraints.gridx = 0;
            constraints.gridy++;
            contentPanel.add(new JLabel("User Name"), constraints);
            constraints.gridx++;
            contentPanel.add(userComboBox, constraints);
        }

        constraints.gridx = 0;
        constraints.gridy++;
        contentPanel.add(new JLabel("Hardware ID"), constraints);
        constraints.gridx++;
        contentPanel.add(hardwareIdField, constraints);
        constraints.gridx = 0;
        constraints.gridy++;
        contentPanel.add(new JLabel("PID"), constraints);
        constraints.gridx++;
        contentPanel.add(pidField, constraints);
        constraints.gridx = 0;
        constraints.gridy++;
        contentPanel.add(new JLabel("User PIN"), constraints);
        constraints.gridx++;
        contentPanel.add(userPinField, constraints);
        constraints.gridx = 0;
        constraints.gridy++;
        // All three fields start read-only. Selecting Modify makes only the PID and PIN editable;
        // the hardware id never becomes editable here.
        hardwareIdField.setEditable(false);
        pidField.setEditable(false);
        userPinField.setEditable(false);
    }

    @Override
    public void initData()
    {
        super.initData();
        if (!standaloneMode)
        {
            List<User> userList = new ArrayList<User>();
            // Loads every User entity. The combo box is cleared first, so repeated calls do not
            // duplicate entries.
            Iterator iterator = HibernateHelper.iterate("from User", (Hashtable) null);
            userComboBox.removeAllItems();
            while (iterator.hasNext())
            {
                User usr = (User) iterator.next();
                String username = usr.getUsername();
                if (username != null)
                {
                    // A user is listed when it has no binding or its binding reports isBound.
                    // Users with an existing but unbound binding are left out.
                    UsbBinding info = UsbKeyStore.getKeyInfo(username);
                    
                    if (info != null && !info.isBound())
                    {
                        // such users are not offered for binding
                    }
                    else userComboBox.addItem(usr.getUsername());
                }
            }

            userComboBox.addItemListener(this);
        }
        refreshFields();
    }

    /**
     * Three outcomes: with no selection, Init is chosen and the fields are left as they are. A
     * user without a binding selects Init and clears the fields. A bound user selects Modify and
     * fills the fields from the binding.
     */
    public void refreshFields()
    {
        if (userComboBox.getSelectedItem() == null)
        {
            initRadio.setSelected(true);
            modifyRadio.setSelected(false);
            return;
        }

        UsbBinding binding = UsbKeyStore.getKeyInfo(userComboBox.getSelectedItem().toString());
        if (binding == null)
        {
            initRadio.setSelected(true);
            modifyRadio.setSelected(false);
            hardwareIdField.setText("");
            pidField.setText("");
            userPinField.setText("");
        }
        else
        {
            initRadio.setSelected(false);
            modifyRadio.setSelected(true);
            hardwareIdField.setText(binding.getHardwareId());
            pidField.setText(binding.getPid());
            userPinField.setText(binding.getUserPin());
        }
    }
    
    /**
     * Switching radios fires DESELECTED on one and SELECTED on the other, and both branches agree:
     * Modify selected makes the fields editable, Init selected makes them read-only. The combo box
     * fires on both deselection and selection; refreshing only on SELECTED avoids a second
     * refresh.
     */
    public void itemStateChanged(ItemEvent e)
    {
        if (e.getSource().equals(modifyRadio))
        {
            boolean enabled = false;

            if (e.getStateChange() == ItemEvent.SELECTED)
            {
                enabled = true;
            }

            pidField.setEditable(enabled);
            userPinField.setEditable(enabled);
        }

        if (e.getSource().equals(initRadio))
        {
            boolean disabled = false;

            if (e.getStateChange() == ItemEvent.SELECTED)
            {
                disabled = true;
            }

            pidField.setEditable(!disabled);
            userPinField.setEditable(!disabled);
        }

        if (e.getSource().equals(userComboBox))
        {
            if (e.getStateChange() == ItemEvent.SELECTED)
            {
                refreshFields();
            }
        }
    }

    @Override
    protected void importSetting()
    {
        String fileName = com.elviro.common.ui.FileDialogs.chooseFile(0, ".properties", null, "Import USB Dongle Setting");
        // A null file name ends the import without touching the store.
        if (fileName == null)
        {
            return;
        }

        try
        {
            UsbKeyStore.importBindings(fileName, false);
            // After the import, the user list and fields are rebuilt from the store, and
            // sendUsbBackup is called only on the cluster master. Failures are only logged, with
            // no dialog.
            initData();
            if (ClusterService.isMaster())
            {
                ClusterService.getInstance().sendUsbBackup();
            }
        }
        catch (Exception e)
        {
            logger.error(e, e);
        }
    }

    protected void saveSetting()
    {
        // With neither radio selected, nothing happens.
        if (!initRadio.isSelected() && !modifyRadio.isSelected())
        {
            return;
        }

        if (modifyRadio.isSelected())
        {
            // Modify needs a non-empty hardware id, a PID of exactly 8 characters and a PIN of
            // exactly 16 after trimming, and then an OK. OK_OPTION and YES_OPTION share the value
            // 0, so comparing with YES_OPTION accepts OK.
            if (hardwareIdField.getText().trim().isEmpty() || pidField.getText().trim().length() != 8 || userPinField.getText().trim().length() != 16)
            {
                JOptionPane.showMessageDialog(null, "Please input correct hardware id, PID and User PIN", ResourceManager.getDefaultString("warning"),
                        JOptionPane.WARNING_MESSAGE);
                return;
            }

            if (JOptionPane.showConfirmDialog(null, "Do you want to modify the USB key setting?", ResourceManager.getDefaultString("confirm"),
                    JOptionPane.OK_CANCEL_OPTION) != JOptionPane.YES_OPTION)
            {
                return;
            }
        }

        if (initRadio.isSelected())
        {
            if (hardwareIdField.getText().trim().isEmpty())
            {
                JOptionPane.showMessageDialog(null, "Please input hardware id first.", ResourceManager.getDefaultString("warning"),
                        JOptionPane.WARNING_MESSAGE);
                return;
            }

            // A non-empty PID means a key is already shown for this user. Confirming clears the
            // fields and resets the device; either answer returns without configuring anything.
            if (!pidField.getText().trim().isEmpty())
            {
                String confirmMessage = "The user had bound a USB key, do you want to remove the binding and bind a new USB key.";
                if (standaloneMode)
                {
                    confirmMessage = "Please plug new USB key into computer.";
                }
                if (JOptionPane.showConfirmDialog(null, confirmMessage, ResourceManager.getDefaultString("confirm"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.YES_OPTION)
                {
                    hardwareIdField.setText("");
                    pidField.setText("");
                    userPinField.setText("");
                    UsbKeyDevice.getInstance().reset();
                    return;
                }
                else
                {
                    return;
                }
            }
        }

        // init or modify
        String pidStr = pidField.getText().trim();
        String userPinStr = userPinField.getText().trim();
        try
        {
            // An empty PID or PIN is replaced by a fixed default string, and the last text
            // argument records whether this is a modify or an init. If configure throws, the
            // warning is logged and nothing after this is done, so no binding is saved.
            UsbKeyDevice.getInstance().configure(pidStr.equals("") ? "ffffffff" : pidStr, userPinStr.equals("") ? "ffffffffffffffff" : userPinStr,
                    "ffffffffffffffff", false, modifyRadio.isSelected() ? "modified" : "init", true);

        }
        catch (Exception e)
        {
            logger.warn(e);
            return;
        }

        // retrieve pid after init or modify.
        byte[] ret = UsbKeyDevice.getInstance().readPid(hardwareIdField.getText().trim());
        // The PID read back from the device, not the typed one, is shown and later stored in the
        // binding.
        String newPidStr = new String(ret);
        pidField.setText(newPidStr);

        // The user name is written into the key's cert data only when a user is selected.
        if (userComboBox.getSelectedItem() != null)
        {
            // write user name in cert data
            UsbKeyDevice.getInstance().setCertData("username", userComboBox.getSelectedItem().toString());
            UsbKeyDevice.getInstance().writeCertData();
        }

        // back up the cert and set the key status
        UsbKeyDevice.getInstance().backupCert(hardwareIdField.getText().trim());

        UsbKeyDevice.getInstance().setStatus(0, 0, 0);

        // generate a new user PIN and verify with it.
        String newUserPinStr = UsbKeyDevice.getInstance().changeUserPin(hardwareIdField.getText().trim(), UsbKeyDevice.getInstance().generateUserPin());
        // The newly generated PIN replaces the field text, and verify uses the new PID and PIN.
        // The binding below therefore stores values taken from the device rather than the
        // operator's input.
        userPinField.setText(newUserPinStr);
        UsbKeyDevice.getInstance().verify(newPidStr, newUserPinStr, "ffffffffffffffff", false);

        UsbBinding binding = new UsbBinding();
        binding.setPid(newPidStr);
        binding.setHardwareId(hardwareIdField.getText());
        binding.setUserPin(newUserPinStr);
        // The note is a fixed placeholder, and the user name is set only when one is selected.
        binding.setNote("-");
        if (userComboBox.getSelectedItem() != null)
        {
            binding.setUserName(userComboBox.getSelectedItem().toString());
        }
        UsbKeyStore.saveBinding(binding);
        // The message follows the radio state, which is unchanged since the checks above.
        JOptionPane.showMessageDialog(null, initRadio.isSelected() ? "Initialize USB key ok!" : "Modify USB key ok!", ResourceManager.getDefaultString("message"),
                JOptionPane.INFORMATION_MESSAGE);
    }

    @Override
    protected void exportSetting()
    {
        // If the chosen name lacks the extension it is appended, so "bind_x" becomes
        // "bind_x.properties". Export failures are only logged.
        String defaultFileName = "bind_" + com.elviro.common.CommonUtils.formatCurrentDate(11);
        String fileName = com.elviro.common.ui.FileDialogs.chooseFile(1, ".properties", defaultFileName, "Export Dongle Setting");
        if (fileName == null)
        {
            return;
        }
        if (!fileName.endsWith(".properties"))
        {
            fileName += ".properties";
        }
        try
        {
            UsbKeyStore.exportBindings(fileName);
        }
        catch (Exception e)
        {
            logger.error(e, e);
        }
    }

    /**
     * Each call builds a new PanelDialog and reloads users and fields. Standalone mode selects the
     * dialog's standalone mode instead of normal mode, and being modal, setVisible blocks until
     * the dialog closes.
     */
    public void showDialog()
    {
        com.elviro.common.ui.PanelDialog dialog = new com.elviro.common.ui.PanelDialog(this);
        initData();

        if (standaloneMode)
        {
            dialog.setStandaloneMode(true);
        }
        else
        {
            dialog.setNormalMode(true);
        }
        dialog.setSize(518, 315);
        com.elviro.common.CommonUtils.centerOnScreen(dialog);
        dialog.setModal(true);
        dialog.setVisible(true);
    }

    public static void main(String[] args)
    {
        // Must come before getInstance so the first buildPanel sees it and leaves out the user row
        // and the secondary button.
        standaloneMode = true;
        UsbKeySettingDialog.getInstance().showDialog();
    }
}
