package vpn.usbkey;

import static com.elviro.vpn.gui.usb.UsbKeyScreensTest.answer;
import static com.elviro.vpn.gui.usb.UsbKeyScreensTest.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The dongle reset tool on a machine without a dongle: the stand-in InitDog library (stubs/native/InitDog.c,
 * built with gcc here; skipped without gcc or the source) reports "not found" and the tool says so.
 */
class DongleResetTest {

	@Test
	void resetWithoutDongleReportsNotFound() throws Exception {
		standIn();
		// The tool runs on its own thread because main blocks in its dialogs. answer() returns
		// each dialog's message and closes it.
		new Thread(() -> DongleReset.main(new String[0])).start();
		assertEquals("Do you want to reset the USB dongle?", answer());
		assertEquals("Can't find USB dongle, please plug one dongle into machine.", answer());
	}

	@Test
	void closingTheConfirmBoxLeavesTheDongleAlone() throws Exception {
		standIn();
		Thread tool = new Thread(() -> DongleReset.main(new String[0]));
		tool.start();
		JOptionPane box = await(JOptionPane.class);
		// Closes the box as the window's close button would, on the event thread.
		SwingUtilities.invokeAndWait(() -> box.setValue(JOptionPane.CLOSED_OPTION));
		// Waits up to 5 s for the tool to end. If it is still running, it went on to another
		// dialog.
		tool.join(5000);
		boolean wentOn = tool.isAlive();
		// Closes that dialog so no window is left open for the next test.
		if (wentOn)
			answer(); // closes the tool's next message
		assertFalse(wentOn, "the reset went on after the confirm box was closed");
	}

	/** the stand-in InitDog library built and put on JNA's path */
	static void standIn() throws Exception {
		// Skipped, not failed, without a display.
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		File src = null;
		// Walks up from basedir, or user.dir when basedir is unset, so the source is found from a
		// module subdirectory too.
		for (File d = new File(System.getProperty("basedir", System.getProperty("user.dir"))).getAbsoluteFile(); d != null && src == null; d = d.getParentFile())
			src = new File(d, "stubs/native/InitDog.c").isFile() ? new File(d, "stubs/native/InitDog.c") : null;
		assumeTrue(src != null, "stubs/native/InitDog.c not found");
		File dir = Files.createTempDirectory("initdog").toFile();
		Process gcc;
		try {
			// JNA looks up the library InitDog as libInitDog.so on Linux, hence this file name.
			gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-o", new File(dir, "libInitDog.so").getPath(), src.getPath()).inheritIO().start();
		} catch (java.io.IOException e) {
			assumeTrue(false, "no gcc");
			return;
		}
		// Waits up to 60 s. If the wait times out, && skips exitValue(), which would throw while
		// the process is still running.
		assumeTrue(gcc.waitFor(60, TimeUnit.SECONDS) && gcc.exitValue() == 0, "gcc failed");
		// Set before the tool first loads the library.
		System.setProperty("jna.library.path", dir.getPath());
	}
}
