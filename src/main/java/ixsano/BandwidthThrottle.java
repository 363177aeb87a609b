package ixsano;

import java.util.HashMap;
import java.util.Map;

/**
 * A named rate limit ("upload", "download") and rate meter. The data path calls
 * {@link #throttle(int)} for each datagram; it waits so that the bytes pass at no more than the
 * limit (kilobytes per second; 0 = no limit).
 */
public class BandwidthThrottle {

	private static final Map<String, BandwidthThrottle> instances = new HashMap<String, BandwidthThrottle>();

	/** bytes that may pass at once before the pacing starts */
	private static final long BURST_NANOS = 100000000L;

	private volatile int limit = 0;
	private long nextFree = 0;
	private long windowStart = System.currentTimeMillis();
	private long windowBytes = 0;
	private long currentRate = 0;

	public static synchronized BandwidthThrottle getInstance(String name) {
		BandwidthThrottle throttle = instances.get(name);
		if (throttle == null) {
			throttle = new BandwidthThrottle();
			instances.put(name, throttle);
		}
		return throttle;
	}

	/** kilobytes per second; 0 or less = no limit */
	public void setLimit(int kilobytesPerSecond) {
		this.limit = kilobytesPerSecond;
	}

	/** bytes per second passed in the last whole second */
	public synchronized long getCurrentRate() {
		roll(System.currentTimeMillis());
		return currentRate;
	}

	private void roll(long now) {
		if (now - windowStart >= 2000) {
			currentRate = 0;
			windowBytes = 0;
			windowStart = now;
		} else if (now - windowStart >= 1000) {
			currentRate = windowBytes;
			windowBytes = 0;
			windowStart += 1000;
		}
	}

	/** counts the bytes and waits as long as the limit asks */
	public void throttle(int bytes) {
		long wait;
		synchronized (this) {
			roll(System.currentTimeMillis());
			windowBytes += bytes;
			int kbps = limit;
			if (kbps <= 0)
				return;
			long now = System.nanoTime();
			if (nextFree < now - BURST_NANOS)
				nextFree = now - BURST_NANOS;
			nextFree += bytes * 1000000000L / (kbps * 1024L);
			wait = nextFree - now;
		}
		if (wait > 0) {
			try {
				Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
