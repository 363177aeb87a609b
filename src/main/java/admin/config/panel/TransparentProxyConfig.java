/*
 * Transparent proxy settings panel bound to the transparent_proxy configuration section.
 */
package admin.config.panel;

public class TransparentProxyConfig extends CascadeProxyPanel {

	@Override
	void initialize() throws Exception{
		configStore.setConfigSection("transparent_proxy");
		setName("Transparent proxy config");	
		super.initialize();
	}
}
