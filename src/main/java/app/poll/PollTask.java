/*
 * Single unit of periodic work run by the polling thread.
 */
package app.poll;

public interface PollTask {

	public void poll();
	
}
