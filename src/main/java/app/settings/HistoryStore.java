/*
 * Loads and saves one properties file per path, keeping one shared instance per path in a static
 * registry so that all callers for a path edit the same Properties object. The file is read lazily
 * on the first getProperties, from the path itself when absolute is set and otherwise from under
 * the working directory, and it stays cached until unload. save stamps a changedTime entry and
 * rewrites the whole file.
 */
package app.settings;

import com.elviro.common.ExtendedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

import app.log.LogConfig;

import org.apache.log4j.Logger;

/**
 * 记录历史的相关类
 */
public final class HistoryStore {

	private static Logger log = LogConfig.getLogger(HistoryStore.class);

	private static final String defaultPath = "config/history";

	private String path = "";

	private Properties properties = null;

	private boolean absolute = false;

	private long changedTime = 0L;

	/**
	 * Raw Vector searched linearly by path. Entries stay until removeInstance removes them.
	 */
	private static Vector instances = new Vector();

	private HistoryStore(String path) {
		if (path != null) {
			this.path = path;
		}
	}

	/**
	 * A null path never matches, because such a store's getPath returns "" and equals(null) is
	 * false, so each call with null makes a new store.
	 */
	public static HistoryStore getInstance(String path) {
		int cnt = instances.size();
		for (int i = 0; i < cnt; i++) {
			HistoryStore store = (HistoryStore) instances.elementAt(i);
			if (store.getPath().equals(path)) {
				return store;
			}
		}
		HistoryStore result = new HistoryStore(path);
		instances.addElement(result);
		return result;
	}

	public static void removeInstance(String path) {
		int cnt = instances.size();

		HistoryStore holder = null;

		// The loop keeps the last match, and only that one is removed.
		for (int i = 0; i < cnt; i++) {
			HistoryStore store = (HistoryStore) instances.elementAt(i);
			if (store.getPath().equals(path)) {
				holder = store;
			}
		}

		if (holder != null) {
			instances.remove(holder);
		}
	}

	public static HistoryStore getDefault() {
		return getInstance(defaultPath);
	}

	/**
	 * Clears all entries and does not use the key argument. Nothing is written until save.
	 */
	public void clearProperties(String key) {
		properties.clear();
	}

	public void unload() {
		properties = null;
	}

	/**
	 * Any read error is logged, and the empty or partly loaded Properties is still returned and
	 * stays cached.
	 */
	public Properties getProperties() {
		if (properties != null) {
			return properties;
		}
		properties = new ExtendedProperties();
		try {
			File file = null;
			if (absolute) {
				file = new File(path);
			} else {
				file = new File(System.getProperties().getProperty("user.dir") + File.separator + path);
			}

			File pathFile = file.getParentFile();
			// A missing file is created empty, along with its directories, so the first load of a
			// new path succeeds.
			if (pathFile != null && !file.exists()) {
				if (!pathFile.exists()) {
					pathFile.mkdirs();
				}
				file.createNewFile();
			}
			InputStream in = new FileInputStream(file);
			properties.load(in);
			in.close();
		} catch (Exception ex) {
			log.error(ex, ex);
		}
		return properties;
	}

	/**
	 * getProperties must have run first. With no loaded properties, the put here fails with a
	 * NullPointerException.
	 */
	public synchronized void save() {
		changedTime = System.currentTimeMillis();
		properties.put("changedTime", "" + changedTime);
		this.store(properties);
	}

	private synchronized void store(Properties properties) {
		try {
			File file = null;
			if (absolute) {
				file = new File(path);
			} else {
				file = new File(System.getProperties().getProperty("user.dir") + File.separator + path);
			}
			// Write errors are logged, not thrown, so callers of save cannot tell that the file
			// was not written.
			OutputStream out = new FileOutputStream(file);
			properties.store(out, "history");
			out.close();
		} catch (Exception ex) {
			log.error(ex, ex);
		}
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isAbsolute() {
		return absolute;
	}

	public void setAbsolute(boolean absolute) {
		this.absolute = absolute;
	}

	public long getChangedTime() {
		return changedTime;
	}

}
