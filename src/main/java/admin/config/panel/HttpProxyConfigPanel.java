/*
 * Http proxy settings panel: its initialize selects the http_proxy config section and the panel
 * name before running the inherited initialize, while building, loading and saving are all left to
 * CascadeProxyPanel; main shows it alone in a frame.
 */
package admin.config.panel;

/**
 * This dialog panel represents the settings of http proxy and its component
 * properties
 */
public class HttpProxyConfigPanel extends CascadeProxyPanel {

    @Override
    void initialize() throws Exception {
        this.configStore.setConfigSection("http_proxy");
        this.setName("Http proxy config");
        super.initialize();
    }

    @Override
    public void createComponents() {
        super.createComponents();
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
        AbstractConfigPanel.showInFrame(new HttpProxyConfigPanel());
    }

}
