/*
 * Telnet proxy settings panel bound to the telnet_proxy configuration section.
 */
package admin.config.panel;

public class TelnetProxyConfig extends CascadeProxyPanel {

	@Override
	void initialize() throws Exception{
		configStore.setConfigSection("telnet_proxy");
		setName("Telnet proxy config");	
		super.initialize();
	}
}
