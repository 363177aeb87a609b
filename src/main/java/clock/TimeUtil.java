package clock;

/** The one clock of the VPN, L2TP and IKE code (ms since the epoch). */
public final class TimeUtil {
	private TimeUtil() {
	}

	public static long now() {
		return System.currentTimeMillis();
	}
}
