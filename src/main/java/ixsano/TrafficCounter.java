package ixsano;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the bytes sent through {@link UdpSender}.
 */
public class TrafficCounter {

	private final AtomicLong bytes = new AtomicLong();

	public void addBytes(int count) {
		bytes.addAndGet(count);
	}
}
