/*
 * Checks that a first-use timestamp agrees across two stores, returning the timestamp plus a fixed
 * offset when it does and 0 otherwise. verifyTime() builds a record path from two encrypted
 * strings, keeps the timestamp there under sm1 in three layers of encryption, and cross-checks it
 * against an id held in ConfigStore.
 */
package app.license;

import app.settings.HistoryStore;

import com.elviro.common.encrypt.DesEncrypter;
import com.elviro.vpn.common.ConfigStore;

import java.io.File;
import java.util.Properties;

public class LicenseChecker {

	private DesEncrypter cipher = DesEncrypter.getInstance();
	
	private static LicenseChecker instance  = null;
	
	public static LicenseChecker getInstance(){
		if(instance == null){
			instance = new LicenseChecker();
		}
		return instance;
	}
	
	public long verifyTime() {
		String home = cipher.decrypt("zmdNhpkPptK1GTQAdQVNkw=="), name = cipher.decrypt("Ou3Q5TpZYVYhNmhG/z/xBQ==");
		if (home == null || name == null)
			return 0L; // the record's place can't be read: the time is not verified (as a tampered record)
		return verifyTime(System.getProperty(home) + File.separator + name);
	}

	long verifyTime(String recordPath) {
		HistoryStore store = HistoryStore.getInstance(recordPath);
		// Must come before getProperties, because the store resolves its file path only on the
		// first load and then caches the result.
		store.setAbsolute(true);

		Properties properties = store.getProperties();

		String sm1 = properties.getProperty("sm1", "0");

		boolean init = false;

		if(!sm1.equals("0")){
			// A decrypted value that is not a number makes parseLong throw, and nothing here
			// catches it.
			sm1 = cipher.decrypt(cipher.decrypt(cipher.decrypt(sm1)));
		}
		long firstTime = Long.parseLong(sm1);

		if (firstTime == 0) {

			firstTime = System.currentTimeMillis();

			String time = String.valueOf(firstTime);
			String text = cipher.encrypt(cipher.encrypt(cipher.encrypt(time)));
			properties.put("sm1", text);
			store.save();

			init = true;
		}

		// On first run the id defaults to the new timestamp, so the two match; later, a missing id
		// reads as "0", which fails the comparison below.
		String checkedCopy = ConfigStore.getDecryptedString("id", init ? String.valueOf(firstTime) : "0");
		long id = 0;
		try {
			id = Long.parseLong(checkedCopy);
		} catch (NumberFormatException e) {
			// 不能转化为数字时 id 保持为 0
		}
		
		if (checkedCopy == null || checkedCopy.length() < 1) {
			checkedCopy = String.valueOf(System.currentTimeMillis());
		}
		ConfigStore.setEncryptedString("id", checkedCopy);

		if (firstTime == id) {
			return firstTime + 778593816L;
		}

		return 0L;
	}
}
