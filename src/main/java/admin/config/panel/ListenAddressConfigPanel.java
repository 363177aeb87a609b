/*
 * Swing settings panel that chooses where the client listens: a listen-all checkbox, a dual list
 * of local addresses and a port field. createComponents builds and lays out the widgets and must
 * run first, since loadSettings and saveSettings use the fields it sets. loadSettings fills the
 * widgets from the config store under listenPort, listenAddr and listenAddrMode, and saveSettings
 * writes the same three keys back.
 */
package admin.config.panel;

import app.admin.util.ProxyUtil;
import ui.NumberField;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This panel represents client listen address setting.
 */
public class ListenAddressConfigPanel extends AbstractConfigPanel {

  JCheckBox listenAllCheckBox = null;

  JTextField listenIpField = null;

  com.elviro.common.ui.DualListPanel addressSelector = null;

  JLabel listenIpLabel = null;

  JLabel listenPortLabel = null;

  NumberField listenPortField = null;

  @Override
  void initialize() throws Exception {
    super.initialize();
  }

  @Override
  public void createComponents() {
    super.createComponents();
    this.listenAllCheckBox = new JCheckBox("Listen all local address");
    this.listenIpLabel = new JLabel("Listen IP");
    this.addressSelector = new com.elviro.common.ui.DualListPanel();
    this.addressSelector.setSelectedTitle("Selected local address(es)");
    this.addressSelector.setAvailableTitle("Available local address(es)");
    this.listenIpField = new JTextField();
    this.listenPortLabel = new JLabel("Listen port");
    this.listenPortField = new NumberField(false, 65535L);
    // This text is replaced in loadSettings, which reads the listenAddr key rather than listenIP.
    this.listenIpField.setText(this.configStore.getString("listenIP", "127.0.0.1").trim());
    this.contentPanel.add(this.listenAllCheckBox, this.constraints);

    this.constraints.gridx = 0;
    this.constraints.gridy++;
    this.contentPanel.add(this.listenIpLabel, this.constraints);

    this.constraints.gridx++;
    this.contentPanel.add(this.addressSelector, this.constraints);
    this.constraints.gridx = 0;
    this.constraints.gridy++;
    this.contentPanel.add(this.listenPortLabel, this.constraints);
    this.constraints.gridx++;
    this.contentPanel.add(this.listenPortField, this.constraints);
    // Leaves the constraints at column 0 of the next empty row.
    this.constraints.gridy++;
    this.constraints.gridx = 0;

    this.listenAllCheckBox.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        // When all local addresses are used, the specific-address controls are disabled, and
        // re-enabled when unchecked.
        if (listenAllCheckBox.isSelected()) {
          listenIpField.setEnabled(false);
          addressSelector.setEnabled(false);
        } else {
          listenIpField.setEnabled(true);
          addressSelector.setEnabled(true);
        }
      }
    });

  }

  /**
   * load from the config store and set values to components.
   */
  @Override
  public void loadSettings() {
    try {
      // A missing port key shows as 0.
      this.listenPortField.setText("" + this.configStore.getInt("listenPort", 0));

      // Defaults to this host's address; getLocalHost can throw UnknownHostException, handled
      // below.
      String addrString = this.configStore.getString("listenAddr",
          InetAddress.getLocalHost().getHostAddress()).trim();
      this.listenIpField.setText(addrString);
      // Defaults to listening on all addresses; setSelected updates the checkbox model, so the
      // listener above sets the enabled state.
      this.listenAllCheckBox.setSelected(this.configStore.getBoolean("listenAddrMode", true));

      Vector avaiVector = new Vector();
      // Every address the local host name resolves to is offered as available.
      InetAddress[] tempAddress = InetAddress.getAllByName(InetAddress.
          getLocalHost().getHostName());

      for (int i = 0; i < tempAddress.length; i++) {
        avaiVector.addElement(tempAddress[i].getHostAddress());
      }
      addressSelector.setAvailableItems(avaiVector);
      Vector selectedAddresses = ProxyUtil.resolveProxyAddresses(addrString,
          0);
      addressSelector.setSelectedItems(selectedAddresses);
    } catch (UnknownHostException ex) {
      // Only the stack trace is printed, so widgets set before the failure keep their new values
      // and the rest keep their old ones.
      ex.printStackTrace();
    }
  }

  /**
   * save the component values to config store.
   */
  @Override
  public void saveSettings() {
    // The port is stored as trimmed text and not range-checked here.
    this.configStore.setValue("listenPort", this.listenPortField.getText().trim());
    this.configStore.setBoolean("listenAddrMode", this.listenAllCheckBox.isSelected());

    // The selected addresses become one string, which loadSettings later passes to
    // resolveProxyAddresses to rebuild the selection.
    String headsString = ProxyUtil.joinStrings(this.addressSelector.getSelectedItems());
    this.configStore.setValue("listenAddr", headsString);
    this.logger.debug(getName() + ":" + headsString);
  }

  /**
   * Shows the panel alone in a frame.
   */
  public static void main(String[] args) {
    AbstractConfigPanel.showInFrame(new ListenAddressConfigPanel());
  }

}
