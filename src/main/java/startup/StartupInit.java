package startup;

import com.elviro.vpn.common.AccessControl;

/** Loads what the control protocol checks before it handles messages: the access control list. */
public final class StartupInit {
	private StartupInit() {
	}

	public static void initialize() {
		AccessControl.getInstance();
	}
}
