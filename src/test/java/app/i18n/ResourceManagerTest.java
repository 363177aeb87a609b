package app.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;

import org.junit.jupiter.api.Test;

public class ResourceManagerTest {

	@Test
	public void findsBundleStringsAndReportsMissingKeys() {
		assertEquals("About", ResourceManager.getDefaultString("about"));
		assertEquals("Password", ResourceManager.getBundleString("global", "password"));
		// no German bundle: falls back to the base bundle
		assertEquals("Exit", ResourceManager.getBundleStringForLocale("global", "exit", Locale.GERMAN));

		// A missing key returns a marker text naming the key instead of failing.
		String missing = ResourceManager.getBundleString("global", "no_such_key");
		assertTrue(missing.startsWith("missing \"no_such_key\" resource"), missing);
		// An unknown section gives the same marker.
		assertTrue(ResourceManager.getBundleString("no_such_section", "about").startsWith("missing \"about\""));
	}
}
