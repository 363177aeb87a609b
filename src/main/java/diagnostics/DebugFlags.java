package diagnostics;

import app.log.LogConfig;

/** Verbose peer-sync logging: on when the "diagnostics" logger is at DEBUG. */
public final class DebugFlags {
	private DebugFlags() {
	}

	public static boolean isVerbose() {
		return LogConfig.getLogger("diagnostics").isDebugEnabled();
	}
}
