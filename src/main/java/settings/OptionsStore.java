package settings;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

import app.log.LogConfig;

import com.elviro.common.ServerStatus;

/**
 * Writes the admin GUI's preferences (admin.properties): isRunning() stores
 * the properties to the file and tells whether that worked.
 */
public class OptionsStore implements ServerStatus {

	private static Logger logger = LogConfig.getLogger(OptionsStore.class);

	private Properties properties = null;

	private String filePath = null;

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	@Override
	public boolean isRunning() {
		try (OutputStream out = new FileOutputStream(filePath)) {
			properties.store(out, "proxy admin");
			return true;
		} catch (Exception e) {
			logger.error("Can't save " + filePath, e);
			return false;
		}
	}

}
