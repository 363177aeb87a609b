package settings;

import com.elviro.common.ServerStatus;

import control.ServiceController;

/**
 * isRunning() sends the applied proxy settings to the engine, which saves
 * proxy.properties, and tells whether that worked.
 */
public class StoreStatus implements ServerStatus {

	private ServiceController controller;

	public StoreStatus(ServiceController controller) {
		this.controller = controller;
	}

	@Override
	public boolean isRunning() {
		return controller.saveConfig();
	}

}
