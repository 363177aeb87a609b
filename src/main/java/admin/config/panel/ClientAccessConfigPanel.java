/*
 * Adds client access control to the listen-address panel: a permit/deny choice and a read-only
 * list of restricted addresses, stored under denyMode and restrictedAccess. The address list
 * cannot be edited in place; its edit button opens a modal ConfigDialog holding an AccessListPanel
 * and this panel's configStore, and the panel reloads its settings once the dialog returns.
 * Loading also applies listenAddrMode to the inherited listen-all box and IP field.
 */
package admin.config.panel;

import ui.DialogUtil;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * This panel represents client access security domain.
 */
public class ClientAccessConfigPanel
    extends ListenAddressConfigPanel {
  JCheckBox enableSecurityCheckBox = null;
  JRadioButton denyRadioButton = null;
  JRadioButton permitRadioButton = null;
  ButtonGroup accessGroup = null;
  JLabel accessControlLabel = null;
  JScrollPane addressScrollPane = null;
  JTextArea restrictedAddressArea = null;
  JButton editAccessButton = null;
  JLabel hostControlLabel = null;
  JButton editHostButton = null;

  @Override
  void initialize() throws Exception {
    super.initialize();
  }

  @Override
  public void createComponents() {
    super.createComponents();
    // Grouping the two radio buttons makes them mutually exclusive.
    ButtonGroup group = new ButtonGroup();
    enableSecurityCheckBox = new JCheckBox("Enable security");
    denyRadioButton = new JRadioButton("Deny following address");
    permitRadioButton = new JRadioButton("Permit following address");
    group.add(denyRadioButton);
    group.add(permitRadioButton);
    accessControlLabel = new JLabel("Client access control");
    editAccessButton = new JButton("Edit following address");
    editAccessButton.setActionCommand("clientAccessControlEdit");
    editAccessButton.addActionListener(this);
    restrictedAddressArea = new JTextArea();
    restrictedAddressArea.setLineWrap(true);
    addressScrollPane = new JScrollPane();
    addressScrollPane.getViewport().add(this.restrictedAddressArea, null);
    restrictedAddressArea.setEditable(false);
    hostControlLabel = new JLabel("Host access control");
    editHostButton = new JButton("Edit");
    // Rows continue from where the listen-address layout left gridy: permit and deny side by side,
    // then the label and edit button, then the address area across both columns.
    this.contentPanel.add(permitRadioButton,
                           this.constraints);

    this.constraints.gridx = 1;
    this.contentPanel.add(denyRadioButton,
                       this.constraints);

    this.constraints.gridx = 0;
    this.constraints.gridy++;
    this.contentPanel.add(
        accessControlLabel, this.constraints);

    this.constraints.gridx++;
    this.contentPanel.add(
        editAccessButton, this.constraints);

    this.constraints.gridx = 0;
    this.constraints.gridy++;
    this.constraints.gridwidth = 2;
    this.contentPanel.add(this.restrictedAddressArea,
                          this.constraints);
    this.constraints.gridwidth = 1;
    this.constraints.gridx = 0;
    this.constraints.gridy++;

    this.constraints.gridy++;
    this.constraints.gridx = 0;

  }

  /**
   * load from the config store and set values to components.
   */
  @Override
  public void loadSettings() {
    super.loadSettings();
    // Both buttons follow the stored denyMode: true selects permit and false selects deny, and
    // saveSettings writes the permit state back to the same key.
    this.permitRadioButton.setSelected(
        this.configStore.getBoolean("denyMode", true));
    this.denyRadioButton.setSelected(
        !this.configStore.getBoolean("denyMode", false));
    this.restrictedAddressArea
        .setText(this.configStore.getString(
        "restrictedAccess", ""));

    // A change to the listen-all box also fires the inherited change listener, which sets the IP
    // field and the address selector to match.
    this.listenIpField.setEnabled(!this.configStore.getBoolean("listenAddrMode",
        true));
    this.listenAllCheckBox.setSelected(
        this.configStore.getBoolean("listenAddrMode", true));
  }

  /**
   * save the component values to config store.
   */
  @Override
  public void saveSettings() {
    // The parent stores the listen port and addresses first.
    super.saveSettings();
    this.configStore.setBoolean("denyMode", this.permitRadioButton.isSelected());
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    super.actionPerformed(e);
    if (e.getActionCommand().equals("clientAccessControlEdit")) {
      AccessListPanel accessListPanel = new AccessListPanel(
          "restrictedAccess");
      Container container = null;
      boolean isJDialog = false;
      // walk up to the enclosing frame or dialog to own the config dialog
      while (true) {
        // Starts from the direct parent; the panel must sit inside a Frame or Dialog, and
        // whichever is found picks the matching ConfigDialog constructor.
        if (container == null) {
          container = getParent();
        }
        if (container instanceof Frame) {
          isJDialog = false;
          break;
        } else if (container instanceof Dialog) {
          isJDialog = true;
          break;
        }
        container = container.getParent();
      }
      ConfigDialog configDialog = null;
      if (!isJDialog) {
        configDialog = new ConfigDialog( (Frame) container,
                                        "Access config", true, accessListPanel,
                                        this.configStore);
      } else {
        configDialog = new ConfigDialog( (Dialog) container,
                                        "Access config", true, accessListPanel,
                                        this.configStore);
      }
      DialogUtil.showDialog(configDialog);
      // Reloads so that the address area shows what the dialog left in the shared configStore.
      this.loadSettings();
    }
  }

  public static void main(String[] args) {
    AbstractConfigPanel.showInFrame(new ClientAccessConfigPanel());
  }
}
