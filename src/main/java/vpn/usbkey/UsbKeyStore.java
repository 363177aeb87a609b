/*
 * Keeps USB dongle bindings as user-name-to-encoded-string entries in a properties store, and
 * caches the parsed UsbBinding objects per user. reload, importBindings and
 * ChallengeAuth.verifyResponse share the public lock. The importing flag lets verification skip
 * its work while an import runs. saveBinding and removeBinding write through to the store and
 * evict the cache entry.
 */
package vpn.usbkey;

import app.settings.HistoryStore;

import com.elviro.vpn.server.UserCreator;
import com.elviro.vpn.server.UserDao;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import app.log.LogConfig;

import app.util.FileUtil;

import org.apache.log4j.Logger;

public class UsbKeyStore {

	private static Logger logger = LogConfig.getLogger(UsbKeyStore.class);

	private static HistoryStore bindStore = HistoryStore
			.getInstance("usbstore/bind.properties");

	private static Properties bindings = null;

	private static Map<String, UsbBinding> keyCache = new HashMap<String, UsbBinding>();

	private static boolean importing = false;

	public static Object lock = new Object();

	static {
		reload();
	}

	/**
	 * Drops the non-user keys "changedTime" and "-" so that userNames lists only bindings.
	 * Clearing the cache makes every later lookup parse the fresh properties.
	 */
	public static void reload() {
		synchronized (lock) {
			bindStore.unload();
			bindings = bindStore.getProperties();
			bindings.remove("changedTime");
			bindings.remove("-");
			keyCache.clear();
		}
	}

	public static boolean isImporting() {
		return importing;
	}

	/**
	 * Bindings without a user name are not written but are still evicted. After saving,
	 * "changedTime" is removed again to keep the key list to user names.
	 */
	public static void saveBinding(UsbBinding info) {
		if (info.getUserName() != null && info.getUserName().length() > 0) {
			bindings.put(info.getUserName(), info.toString());
			bindStore.save();
			bindings.remove("changedTime");
		}
		keyCache.remove(info.getUserName());
	}

	public static void removeBinding(String userName) {
		keyCache.remove(userName);
		bindings.remove(userName);
		bindStore.save();
		bindings.remove("changedTime");
	}

	/**
	 * Returns null when no entry exists. Otherwise the stored string is parsed once and reused
	 * until saveBinding, removeBinding or reload evicts it.
	 */
	public static UsbBinding getKeyInfo(String userName) {
		if (logger.isDebugEnabled()) {
			logger.debug("get usb key info for user:" + userName);
		}
		UsbBinding result = keyCache.get(userName);
		if (result != null) {
			return result;
		}
		String value = (String) bindings.get(userName);
		if (value == null) {
			return null;
		}
		result = new UsbBinding();
		result.load(value);
		((Map) keyCache).put(userName, result);
		return result;
	}

	public static Enumeration userNames() {
		return bindings.keys();
	}

	public static void importBindings(String newDbPath, boolean autoCreate)
			throws Exception {
		synchronized (lock) {
			try {
				importing = true;
				HistoryStore.removeInstance(newDbPath);
				HistoryStore hs = HistoryStore.getInstance(newDbPath);
				hs.setAbsolute(true);
				Properties newProp = hs.getProperties();
				Enumeration en = newProp.keys();
				while (en.hasMoreElements()) {
					String userName = en.nextElement().toString();
					if (userName.equals("changedTime"))
						continue;
					// Keys that are empty or start with "-" are skipped with a warning. Each kept
					// entry is saved as soon as it is read.
					if (userName.equals("") || userName.startsWith("-")) {
						logger
								.warn("Import usb dongle bind information error. The user name is empty.");
						continue;
					}
					String value = (String) newProp.get(userName);
					Object user = null;
					if (value == null) {
						logger
								.warn("Import usb dongle bind information error. User name:"
										+ userName);
						continue;
					}
					UsbBinding bi = new UsbBinding();
					bi.load(value);
					saveBinding(bi);
					if (autoCreate) {
						user = UserDao
								.findUserByName(userName);
						if (user == null) {
							Properties p = new Properties();
							p.put("username", userName);
							// For a user missing from the database, the initial password is the
							// last six characters of the hardware ID, e.g. "AB12345678" gives
							// "345678"; shorter or null IDs are used whole.
							String originalPwd = bi.getHardwareId();
							if (originalPwd != null
									&& originalPwd.length() > 6) {
								originalPwd = originalPwd.substring(originalPwd
										.length() - 6);
							}
							p.put("password", originalPwd);
							UserCreator.getInstance().createUser(p, false);
						}
					}
				}
			} catch (Exception e) {
				// Errors are logged rather than rethrown, so entries saved earlier stay saved, and
				// the finally block always clears the flag.
				logger.error(e, e);
			} finally {
				importing = false;
			}
		}
	}

	public static void exportBindings(String toPath) throws Exception {
		FileUtil.copyFile(
				"usbstore" + "/bind" + ".properties", toPath);
	}

}
