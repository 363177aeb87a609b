package threading;

/**
 * Factory of thread pools.
 */
public final class ThreadPools {

	private static final long KEEP_ALIVE_MILLIS = 60 * 1000L;

	private ThreadPools() {
	}

	/**
	 * A growing pool (a new worker whenever all are busy).
	 */
	public static ThreadPool create(String name) {
		return new ThreadPool(name, 0, Integer.MAX_VALUE, KEEP_ALIVE_MILLIS);
	}

	/**
	 * A pool of at most maxSize workers; tasks are handed to a worker directly, never queued.
	 * The last argument's meaning is unknown (queue size or priority) and is not used.
	 */
	public static ThreadPool create(String name, int coreSize, int maxSize, long keepAliveMillis, int unused) {
		return new ThreadPool(name, coreSize, maxSize, keepAliveMillis);
	}
}
