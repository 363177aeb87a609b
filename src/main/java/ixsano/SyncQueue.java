package ixsano;

import java.util.LinkedList;

/**
 * A bounded blocking queue: {@link #take()} waits for an item and returns null
 * only after {@link #close()}; {@link #put(Object)} waits for room, {@link #offer(Object)} drops
 * the item when the queue is full.
 */
public class SyncQueue {

	private final LinkedList<Object> items = new LinkedList<Object>();
	private final int capacity;
	private final String name;
	private boolean closed = false;

	public SyncQueue(int capacity, String name) {
		this.capacity = capacity;
		this.name = name;
	}

	/** waits for room; false if the queue is closed */
	public synchronized boolean put(Object item) {
		while (!closed && items.size() >= capacity) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		if (closed)
			return false;
		items.addLast(item);
		notifyAll();
		return true;
	}

	/** false if the queue is full or closed */
	public synchronized boolean offer(Object item) {
		if (closed || items.size() >= capacity)
			return false;
		items.addLast(item);
		notifyAll();
		return true;
	}

	/** the oldest item; waits for one; null only after close */
	public synchronized Object take() {
		while (!closed && items.isEmpty()) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
		if (closed)
			return null;
		Object item = items.removeFirst();
		notifyAll();
		return item;
	}

	public synchronized void clear() {
		items.clear();
		notifyAll();
	}

	public synchronized void close() {
		closed = true;
		items.clear();
		notifyAll();
	}

	public String toString() {
		return name;
	}
}
