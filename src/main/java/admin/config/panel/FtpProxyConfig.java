/*
 * FTP proxy settings panel: it selects the ftp_proxy section before the parent initializes, and it
 * disables the cascade controls after loading.
 */
package admin.config.panel;

public class FtpProxyConfig extends CascadeProxyPanel {
	public FtpProxyConfig() {
		try {
			initialize();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	void initialize() throws Exception{
		configStore.setConfigSection("ftp_proxy");
		setName("Ftp proxy config");	
		super.initialize();
	}	
	
	@Override
	public void loadSettings() {
		super.loadSettings();

		// Disabled after the parent fills them, so cascading cannot be edited for FTP.
		cascadeCheckBox.setEnabled(false);
		cascadePortField.setEnabled(false);
		cascadeIpField.setEnabled(false);		
	}

	@Override
	public void saveSettings() {
		super.saveSettings();	
	}

	public static void main(String[] args) {
		showInFrame(new HttpProxyConfigPanel());
	}
}
