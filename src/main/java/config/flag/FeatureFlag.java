/*
 * Holds one process-wide boolean switch that stays off until setEnabled(true) is called.
 */
package config.flag;

public class FeatureFlag {
	private static boolean enabled=false;

	public static boolean isEnabled() {
		return enabled;
	}

	public static void setEnabled(boolean enabled) {
		FeatureFlag.enabled = enabled;
	}
	
}
