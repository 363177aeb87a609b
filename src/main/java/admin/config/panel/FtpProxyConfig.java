package admin.config.panel;

public class FtpProxyConfig extends CascadeProxyPanel {
	public FtpProxyConfig() {
		try {
			initConfig();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	void initConfig() throws Exception{
		ConfigUtil.selectSection("ftp_proxy");
		setName("Ftp proxy config");	
		super.initConfig();
	}	
	
	@Override
	public void resetFields() {
		super.resetFields();

		cascadeCheckBox.setEnabled(false);
		cascadePortField.setEnabled(false);
		cascadeIpField.setEnabled(false);		
	}

	@Override
	public void saveConfig() {
		super.saveConfig();	
	}

	public static void main(String[] args) {
		showInFrame(new HttpProxyConfigPanel());
	}
}
