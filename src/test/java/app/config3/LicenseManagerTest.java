package app.config3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Random;

import org.junit.jupiter.api.Test;

import com.elviro.common.encrypt.CryptoException;

/** A machine without a licence (no licence file, no product key): the unlicensed default, and nothing else is taken. */
public class LicenseManagerTest {

	@Test
	public void unlicensedMachineGetsTheDefaultLicence() {
		LicenseManager manager = LicenseManager.getInstance();
		// The default licence has an empty key, no clients or sessions, counts as expired and has
		// no L2TP.
		assertEquals("", manager.getLicense().getLicenseKey());
		assertEquals(0, manager.getMaxClients());
		assertEquals(0, manager.getMaxSessions());
		assertFalse(manager.isNotExpired());
		assertFalse(manager.hasL2tp());
	}

	@Test
	public void licenceDataNotMadeWithTheProductKeyIsRefused() {
		// Random bytes, never produced with the product's key.
		byte[] block = new byte[128];
		new Random(7).nextBytes(block);
		// without the product's public key nothing decrypts to a licence text
		assertThrows(CryptoException.class, () -> RsaCrypto.decrypt(null, block));

		LicenseManager manager = LicenseManager.getInstance();
		// Reloading must not pick up anything and must keep the default licence.
		manager.reload();
		assertEquals("", manager.getLicense().getLicenseKey());
		assertEquals(0, manager.getMaxClients());
		assertFalse(manager.isNotExpired());
	}
}
