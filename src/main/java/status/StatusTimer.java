package status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The server's peer change log: every peer added or removed moves the timestamp on; a client that sends
 * the timestamp it last saw gets the MACs added ("a=") and removed ("d=") since, or null when that is
 * older than the log keeps (then it needs the whole list).
 */
public final class StatusTimer {
	private static final int MAX_ENTRIES = 2000;
	private static final List<Object[]> entries = new ArrayList<Object[]>();
	private static long timestamp = System.currentTimeMillis();
	private static long oldest = timestamp;

	private StatusTimer() {
	}

	public static synchronized long getTimestamp() {
		return timestamp;
	}

	public static synchronized void notify(boolean added, String mac) {
		timestamp = Math.max(timestamp + 1, System.currentTimeMillis());
		entries.add(new Object[] { timestamp, added, mac });
		if (entries.size() > MAX_ENTRIES) {
			oldest = (Long) entries.remove(0)[0];
		}
	}

	public static synchronized String getChangesSince(long since) {
		if (since < oldest || since > timestamp) {
			return null;
		}
		Map<String, Boolean> last = new LinkedHashMap<String, Boolean>();
		for (Object[] e : entries) {
			if ((Long) e[0] > since) {
				last.remove(e[2]);
				last.put((String) e[2], (Boolean) e[1]);
			}
		}
		StringBuilder a = new StringBuilder();
		StringBuilder d = new StringBuilder();
		for (Map.Entry<String, Boolean> e : last.entrySet()) {
			(e.getValue() ? a : d).append(e.getKey()).append('#');
		}
		return "a=" + a + ",d=" + d;
	}
}
