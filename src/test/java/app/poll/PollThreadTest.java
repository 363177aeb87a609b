package app.poll;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

public class PollThreadTest {

	@Test
	public void runsAnAddedTaskAtItsThreshold() throws Exception {
		// Synchronized, because poll() runs on the poll thread while this thread reads the list.
		final List<Integer> runAtPoll = Collections.synchronizedList(new ArrayList<Integer>());
		AbstractPollTask task = new AbstractPollTask() {
			int polls = 0;

			public void poll() {
				polls++;
				if (tick()) {
					runAtPoll.add(polls);
				}
			}
		};
		task.setThreshold(2);

		PollThread thread = PollThread.getInstance();
		thread.addTask(task);
		thread.startPolling();
		try {
			long end = System.currentTimeMillis() + 10000;
			// Waits up to 10 s for two runs.
			while (runAtPoll.size() < 2 && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
		} finally {
			// PollThread is a shared instance, so the task is removed and polling stopped even if
			// the wait fails.
			thread.removeTask(task);
			thread.stopPolling();
		}
		// first poll runs at once, then every 2nd poll
		assertEquals(List.of(1, 3), runAtPoll.subList(0, 2));
	}
}
