/*
 * Configures ThreadPoolExecutor with no task queue and a factory that names threads.
 */
package threading;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A pool of named worker threads; idle workers end after the keep-alive time.
 */
public class ThreadPool extends ThreadPoolExecutor {

	public ThreadPool(final String name, int coreSize, int maxSize, long keepAliveMillis) {
		// With a SynchronousQueue, a task goes to an idle worker or a new thread up to maxSize;
		// past that, the default handler rejects it.
		super(coreSize, maxSize, keepAliveMillis, TimeUnit.MILLISECONDS, new SynchronousQueue<Runnable>(),
				new ThreadFactory() {
					private final AtomicInteger count = new AtomicInteger();

					public Thread newThread(Runnable r) {
						// Threads are numbered from 1, giving names like "name-1" and "name-2".
						Thread t = new Thread(r, name + "-" + count.incrementAndGet());
						// Non-daemon, so busy or idle workers keep the JVM alive until the
						// keep-alive time ends them.
						t.setDaemon(false);
						return t;
					}
				});
	}
}
