/*
 * Gives typed access to one settings file per host, keeps a registry of instances, and writes
 * every change straight to disk through HistoryStore. The Properties object is the one the store
 * caches, so writes made here are exactly what the store saves, and the store's save also adds a
 * changedTime entry. Secrets are kept as "ENC:" followed by DesEncrypter output and are decrypted
 * on read.
 */
package app.settings;

import com.elviro.common.encrypt.DesEncrypter;

import java.util.Properties;
import java.util.Vector;

import app.log.LogConfig;

import org.apache.log4j.Logger;

/**
 * 配置存储
 */
public class HistoryConfig {
	
	/**
     * Logger.
     */
	private static Logger log = LogConfig.getLogger(HistoryConfig.class);

	private HistoryStore store = null;

	private Properties properties = null;

	private String host = "127.0.0.1";

	private static Vector<HistoryConfig> instances = new Vector<HistoryConfig>();

	/**
	 * Returns the first registered instance whose host equals the argument and creates one
	 * otherwise. New instances add themselves to the registry in the constructor.
	 */
	public static HistoryConfig getInstance(String host) {
		HistoryConfig result = null;
		int cnt = instances.size();

		if (cnt == 0) {
			result = new HistoryConfig(host);
			((Vector) instances).addElement(result);
			return result;
		}

		for (int i = 0; i < cnt; i++) {
			HistoryConfig obj = (HistoryConfig) ((Vector) instances).elementAt(i);

			if (obj.getHost().equals(host)) {
				return obj;
			}
		}
		return new HistoryConfig(host);
	}

	public String getHost() {
		return host;
	}

	public HistoryConfig(String host) {
		this.host = host;
		this.store = HistoryStore.getInstance(host);
		// Shares the store's cached Properties, so it sees writes made through the store and
		// through other configs on the same path.
		this.properties = store.getProperties();
		((Vector) instances).addElement(this);
	}

	public HistoryStore getStore() {
		return store;
	}

	/**
	 * Accepts 1, true and yes, or 0, false and no, with the words in any case. Null or anything
	 * else, such as "2", returns the default.
	 */
	public static boolean toBoolean(String value, boolean defaultValue) {
		if (value == null) {
			return defaultValue;
		} else if (value.equals("1") || value.toUpperCase().equals("TRUE") || value.toUpperCase().equals("YES")) {
			return true;
		} else if (value.equals("0") || value.toUpperCase().equals("FALSE") || value.toUpperCase().equals("NO")) {
			return false;
		} else {
			return defaultValue;
		}
	}

	/**
	 * Each setter saves the whole file immediately, so a burst of n sets means n writes.
	 */
	public synchronized void setString(String key, String value) {
		properties.setProperty(key, value);
		store.save();
	}

	public synchronized void setInt(String key, int value) {
		properties.setProperty(key, "" + value);
		store.save();
	}

	public synchronized void setBoolean(String key, boolean value) {
		properties.setProperty(key, (value ? "true" : "false"));
		store.save();
	}

	public synchronized void remove(String key) {
		this.properties.remove(key);
		store.save();
	}

	public synchronized String getString(String key) {
		return this.properties.getProperty(key);
	}

	public synchronized String getStringOrDefault(String key, String defValue) {
		return this.properties.getProperty(key, defValue);
	}

	/**
	 * 读取加密存储的值；若存储的是明文，则加密后重新保存。此接口可能返回空值。
	 * 
	 * @param section
	 *            在配置文件中的键名。
	 * @param key
	 *            键不存在时使用的默认值。
	 * @return 返回存储的密码明文。
	 */
	public synchronized String getSecret(String section, String key) {
		// The second argument is used when the entry is absent. For example, with no pwd entry and
		// key "abc", "ENC:" plus the encrypted "abc" is stored and "abc" is returned unchanged.
		String str = getStringOrDefault(section, key);
		if (str != null) {
			if (str.startsWith("ENC:")) {
				str = str.substring(4);
				String secret = DesEncrypter.getInstance().decrypt(str);
				return secret;
			} else {
				//没有找到前缀表示存储的是明文，此时加密后重新保存
				setString(section, "ENC:" + DesEncrypter.getInstance().encrypt(str));
				return str;
			}
		} else {
			return null;
		}
	}

	/**
	 * 将明文密码保存为密文密码到配置文件中
	 * 
	 * @param key
	 *            在配置文件存储的key名
	 * @param value
	 *            明文密码值
	 */
	public synchronized void setSecret(String key, String value) {
		setString(key, "ENC:" + DesEncrypter.getInstance().encrypt(value));
	}
	
	public Properties getProperties(){
		return this.properties;
	}

	public int getInt(String key, int defaultValue) {
		try {
			// A stored value that is not an int is logged and the default is used. For example,
			// "abc" returns defaultValue.
			int result = Integer.parseInt(getStringOrDefault(key, "" + defaultValue));
			return result;
		} catch (NumberFormatException ex) {
			log.error(ex, ex);
		}
		return defaultValue;
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		String value = getStringOrDefault(key, (defaultValue ? "true" : "false"));

		// Only "true", in any case, counts. Unlike toBoolean, a stored "1" or "yes" reads as
		// false.
		return value.trim().equalsIgnoreCase("true");
	}

	public boolean parseBooleanValue(String key, String defaultValue) {
		String value = getStringOrDefault(key, defaultValue);

		// Same test as getBoolean, but the fallback is a string. A missing key with fallback "abc"
		// reads as false.
		return value.trim().equalsIgnoreCase("true");
	}

	public void storeBoolean(String key, boolean value) {
		setString(key, (value ? "true" : "false"));
	}

}
