package app.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.settings.HistoryStore;

import com.elviro.vpn.common.ConfigStore;

/** The first-run/clock record: kept in a file in the home and as "id" in the settings; both must agree. */
public class LicenseCheckerTest {

	@Test
	public void storesTheFirstRunAndRefusesWhenTheRecordsDisagree(@TempDir Path home) {
		// Without "id" in the settings, the first call records a new first run.
		ConfigStore.remove("id");
		String record = home.resolve("record").toString();
		LicenseChecker checker = LicenseChecker.getInstance();

		long before = System.currentTimeMillis();
		long verified = checker.verifyTime(record);
		// Subtracting the fixed offset from the verified value gives the first-run time, which
		// must fall inside this call.
		long firstRun = verified - 778593816L;
		assertTrue(firstRun >= before && firstRun <= System.currentTimeMillis());
		assertTrue(new File(record).exists());
		assertTrue(HistoryStore.getInstance(record).getProperties().getProperty("sm1").length() > 0);
		// A second call reads back the same record and returns the same value.
		assertEquals(verified, checker.verifyTime(record));

		// Moving the settings copy one day (86400000 ms) earlier makes the two records disagree.
		ConfigStore.setEncryptedString("id", String.valueOf(firstRun - 86400000L));
		assertEquals(0L, checker.verifyTime(record));
	}

	@Test
	public void recordPlaceThatCannotBeReadIsNotVerified() {
		// the home record's place is named by hidden texts this build can't read
		assertEquals(0L, LicenseChecker.getInstance().verifyTime());
	}
}
