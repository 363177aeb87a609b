package admin.config.panel;

/**
 * The HTTP proxy's client access list (restrictedAccess, denyMode); the
 * listen fields stay with the HTTP tab.
 */
public class SecurityConfigPanel extends ClientAccessConfigPanel {

  @Override
  void initialize() throws Exception {
    this.configStore.setConfigSection("http_proxy");
    this.setName("Security config");
    super.initialize();
  }

  @Override
  public void createComponents() {
    super.createComponents();
    listenAllCheckBox.setVisible(false);
    listenIpLabel.setVisible(false);
    addressSelector.setVisible(false);
    listenPortLabel.setVisible(false);
    listenPortField.setVisible(false);
  }

  @Override
  public void saveSettings() {
    this.configStore.setBoolean("denyMode", this.permitRadioButton.isSelected());
  }
}
