/*
 * Base for poll tasks, with a shared logger and a counter that lets a task act only on every
 * threshold-th call.
 */
package app.poll;

import app.log.LogConfig;

import org.apache.log4j.Logger;

public abstract class AbstractPollTask implements PollTask{
	protected static Logger log = LogConfig.getLogger(AbstractPollTask.class);
	
	protected int counter = 9;
	protected int threshold = 10;

	/**
	 * With the defaults the counter starts at 9, so the second call returns true, and every tenth
	 * call after the reset to 1 does too.
	 */
	protected boolean tick() {
		if (this.counter >= this.threshold) {
			this.counter = 1;
			return true;
		}

		this.counter += 1;
		return false;
	}

	public int getThreshold() {
		return this.threshold;
	}

	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}	
}
