package loader;

import java.util.List;

import org.apache.log4j.Logger;

import app.hibernate.HibernateHelper;
import app.log.LogConfig;

/**
 * Opens the server's user database once the server runs (and again after a
 * restore) and loads the accounts.
 */
public class DataLoader {

	private static Logger logger = LogConfig.getLogger(DataLoader.class);

	private static DataLoader instance = new DataLoader();

	public static DataLoader getInstance() {
		return instance;
	}

	public void initData() {
		// This loads every User row from offset 0 with no limit, and a null result is logged as
		// zero accounts.
		List users = HibernateHelper.list("from User", null, 0, Integer.MAX_VALUE);
		logger.info("User database loaded: " + (users == null ? 0 : users.size()) + " accounts.");
	}
}
