package admin.config.panel;

public class TransparentProxyConfig extends CascadeProxyPanel {

	@Override
	void initConfig() throws Exception{
		ConfigUtil.selectSection("transparent_proxy");
		setName("Transparent proxy config");	
		super.initConfig();
	}
}
