package app.instance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class SingleInstanceTest {

	@Test
	public void secondAcquireFailsAndForwardsItsLineToTheFirst() throws Exception {
		int port;
		// Takes a free port and closes the socket again so acquire can bind it.
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		// Holds one line, the one forwarded below.
		BlockingQueue<String> lines = new ArrayBlockingQueue<String>(1);
		SingleInstance.setListener(lines::add);
		InputStream stdin = System.in;
		System.setIn(new ByteArrayInputStream(new byte[0])); // forwardArgs closes System.in
		try {
			assertTrue(SingleInstance.acquire(port));
			assertFalse(SingleInstance.acquire(port)); // the port is taken: another instance runs
			SingleInstance.forwardArgs("show vpnx");
			assertEquals("show vpnx", lines.poll(5, TimeUnit.SECONDS));
		} finally {
			System.setIn(stdin);
			// Releases the port even when an assertion fails, so the final acquire and other tests
			// can bind it.
			SingleInstance.release();
		}
		// Pauses briefly before the released port is acquired again.
		Thread.sleep(200);
		assertTrue(SingleInstance.acquire(port)); // free again: the stale failure is not kept
		SingleInstance.release();
	}
}
