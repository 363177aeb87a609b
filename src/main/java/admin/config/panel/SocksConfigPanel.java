/*
 * Configures the socks service by reusing the cascade panel while hiding its direct cascade
 * inputs. Only the Advanced button remains for the socks proxy chain.
 */
package admin.config.panel;

public class SocksConfigPanel extends CascadeProxyPanel {

    @Override
    void initialize() throws Exception {
        // Set before super.initialize so the inherited code, including the socks check in
        // saveSettings, works on the socks section.
        configStore.setConfigSection("socks");
        setName("Socks config");
        super.initialize();
    }

    @Override
    public void createComponents() {
        super.createComponents();
        String label = cascadeCheckBox.getText();
        cascadeCheckBox.setText(label + "(Please use advanced configure)");
        cascadeCheckBox.setVisible(false);
        cascadeIpLabel.setVisible(false);
        cascadePortField.setVisible(false);
        cascadePortLabel.setVisible(false);
        cascadeIpField.setVisible(false);
    }

    @Override
    public void loadSettings() {
        super.loadSettings();
    }

    @Override
    public void saveSettings() {
        super.saveSettings();

    }

    public static void main(String[] args) {
        showInFrame(new SocksConfigPanel());
    }
}
