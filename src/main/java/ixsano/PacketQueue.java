package ixsano;

import java.util.LinkedList;

import org.apache.log4j.Logger;

import app.log.LogConfig;

/**
 * A bounded packet queue: {@link #offer(Object)} and {@link #poll()} do not block; a consumer
 * waits with {@link #waitForPacket(long)} until a producer {@link #signal()}s, the time is up or
 * the queue is closed.
 */
public class PacketQueue {

	private static Logger logger = LogConfig.getLogger(PacketQueue.class);

	private final LinkedList<Object> items = new LinkedList<Object>();
	private final int capacity;
	private final String name;
	private boolean closed = false;

	public PacketQueue(int capacity, String name) {
		this.capacity = capacity;
		this.name = name;
	}

	/** @return 0 if queued; -1 if the queue is full or closed */
	public synchronized int offer(Object item) {
		if (closed)
			return -1;
		if (items.size() >= capacity) {
			if (logger.isDebugEnabled())
				logger.debug(name + " is full");
			return -1;
		}
		items.addLast(item);
		return 0;
	}

	/** the oldest item, or null if there is none */
	public synchronized Object poll() {
		return items.isEmpty() ? null : items.removeFirst();
	}

	/** wakes the consumers waiting in {@link #waitForPacket(long)} */
	public synchronized void signal() {
		notifyAll();
	}

	/** waits up to the time unless an item is queued or the queue is closed */
	public synchronized void waitForPacket(long millis) {
		if (!items.isEmpty() || closed)
			return;
		try {
			wait(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public synchronized int size() {
		return items.size();
	}

	public synchronized void clear() {
		items.clear();
	}

	/** drops the items, refuses new ones and wakes the waiting consumers */
	public synchronized void close() {
		closed = true;
		items.clear();
		notifyAll();
	}

	public String toString() {
		return name;
	}
}
