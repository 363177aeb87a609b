package admin.config.panel;

public class TelnetProxyConfig extends CascadeProxyPanel {

	@Override
	void initConfig() throws Exception{
		ConfigUtil.selectSection("telnet_proxy");
		setName("Telnet proxy config");	
		super.initConfig();
	}
}
