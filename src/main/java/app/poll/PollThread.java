/*
 * Runs one background thread that wakes about once a second and calls poll on each registered task
 * in list order. Tasks are added and removed through synchronized methods on a synchronized list.
 * startPolling starts the thread once, and stopPolling ends the loop and drops the singleton.
 */
package app.poll;

import app.i18n.ResourceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.log.LogConfig;

import org.apache.log4j.Logger;

/**
 * 此轮询线程包含一组轮询任务，轮询时将依次完成其中任务。
 * 轮询线程的周期为1秒左右。
 *
 */
public class PollThread extends Thread {

	private static PollThread instance = null;
	private List<PollTask> tasks = null;
	boolean running = false;
	private static Logger log = LogConfig.getLogger(PollThread.class);

	private PollThread() {
		super();
		tasks = Collections.synchronizedList(new ArrayList<PollTask>());
	}

	public static PollThread getInstance() {
		if (instance == null)
			instance = new PollThread();
		return instance;
	}

	public synchronized void addTask(PollTask t) {
		if (t == null) {
			log.error(new NullPointerException());
		}

		// Duplicates, judged by equals, are ignored, so each task is polled at most once per
		// cycle.
		if (!this.tasks.contains(t)) {
			((List) this.tasks).add(t);
		}
	}

	public synchronized void removeTask(PollTask t) {
		if (this.tasks.contains(t)) {
			this.tasks.remove(t);
		}
	}

	public synchronized void startPolling() {
		this.running = true;
		if (!this.isAlive()) {
			this.start();
		}
	}

	public void stopPolling() {
		this.running = false;
		// A finished Thread cannot be started again, so clearing the singleton lets getInstance
		// build a fresh one.
		instance = null;
	}

	public void clearTasks() {
		this.tasks.clear();
	}

	public void run() {
		while (this.running) {
			try {
				Thread.sleep(1000L);
				// The size is read again on each pass, so a task added mid-cycle can still run in
				// the same cycle.
				for (int i = 0; i < this.tasks.size(); i++) {
					try {
						// 单个任务出错不影响其余任务的轮询
						this.tasks.get(i).poll();
					} catch (Throwable t) {
						log.error(t, t);
						log.error("VPN-X version:" + ResourceManager.getBundleString("about", "versionNumber"));
					}
				}
			} catch (Exception localException) {
				log.error(localException, localException);
			}
		}
	}
}
