package com.elviro.vpn.common;

import app.log.LogConfig;

import app.settings.HistoryStore;

import com.elviro.common.OsUtils;
import com.elviro.common.encrypt.DesEncrypter;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * <p>
 * ConfigStore class.
 * </p>
 * 
 */
public class ConfigStore {

    /**
     * Runs at class initialization, so the first use of any ConfigStore method chooses the client
     * or server file from VpnSettings, which must already be usable then.
     */
    private static Logger log = LogConfig.getLogger(ConfigStore.class);
    private static HistoryStore config = null;
    private static Properties properties = null;

    static {
        load();
    }

    /**
     * <p>
     * load
     * </p> .
     */
    public static void load() {
        if (VpnSettings.getInstance().isClient()) {
            String cltconfig = System.getProperty("cltconfig");

            // The system property cltconfig overrides the client file name.
            if (cltconfig == null)
                cltconfig = "config_client.properties";

            config = HistoryStore.getInstance(cltconfig);
        } else {
            String svrconfig = System.getProperty("svrconfig");

            // The system property svrconfig overrides the server file name.
            if (svrconfig == null)
                svrconfig = "config_server.properties";

            config = HistoryStore.getInstance(svrconfig);
        }

        // Setters change this Properties object in place and then call config.save() to persist
        // it.
        properties = config.getProperties();
    }

    /**
     * <p>
     * reload
     * </p> .
     */
    public static void reload() {
        // config is null only if load never completed; otherwise the current store is unloaded
        // before load runs again.
        if (config != null) {
            config.unload();
        }

        load();
    }

    /**
     * <p>
     * setString
     * </p> .
     * 
     * @param key
     *            a {@link java.lang.String} object.
     * @param value
     *            a {@link java.lang.String} object.
     */
    public static synchronized void setString(String key, String value) {
        String oldVal = properties.getProperty(key);
        // An unchanged value returns early, so repeated identical writes never call save. A null
        // value reaches Properties.setProperty, which throws NullPointerException.
        if (oldVal != null && oldVal.equals(value)) {
            return;
        }
        properties.setProperty(key, value);
        config.save();
    }

    /**
     * <p>
     * setBoolean
     * </p> .
     * 
     * @param key
     *            a {@link java.lang.String} object.
     * @param value
     *            a boolean.
     */
    public static synchronized void setBoolean(String key, boolean value) {
        // Booleans are stored as lowercase "true" or "false", which getBoolean reads back.
        setString(key, value ? "true" : "false");
    }

    /**
     * <p>
     * remove
     * </p> .
     * 
     * @param key
     *            a {@link java.lang.String} object.
     */
    public static synchronized void remove(String key) {
        properties.remove(key);
        config.save();
    }

    /**
     * <p>
     * getString
     * </p> .
     * 
     * @param key
     *            a {@link java.lang.String} object.
     * @return a {@link java.lang.String} object.
     */
    public static synchronized String getString(String key) {
        return properties.getProperty(key);
    }

    /**
     * <p>
     * getStringOrDefault
     * </p> .
     * 
     * @param key
     *            a {@link java.lang.String} object.
     * @param def
     *            a {@link java.lang.String} object.
     * @return a {@link java.lang.String} object.
     */
    public static synchronized String getStringOrDefault(String key, String def) {
        return properties.getProperty(key, def);
    }

    /**
     * <p>
     * getDecryptedString
     * </p> .
     * 
     * @param key
     *            a {@link java.lang.String} object.
     * @param def
     *            a {@link java.lang.String} object.
     * @return a {@link java.lang.String} object.
     */
    public static synchronized String getDecryptedString(String key, String def) {
        // Values prefixed "ENC:" are decrypted. Any other value is returned as is but rewritten
        // encrypted, so a read can save the file. A missing key with a non-null default stores the
        // encrypted default.
        String result = getStringOrDefault(key, def);
        if (result == null) {
            return null;
        }
        if (result.startsWith("ENC:")) {
            // encryption

            String encryptedString = result.substring("ENC:".length());
            result = DesEncrypter.getInstance().decrypt(encryptedString);
        } else {
            // clear text!
            // encrypt now!
            setString(key, "ENC:" + DesEncrypter.getInstance().encrypt(result));
        }
        return result;
    }

    /**
     * <p>
     * setEncryptedString
     * </p> .
     * 
     * @param key
     *            a {@link java.lang.String} object.
     * @param value
     *            a {@link java.lang.String} object.
     */
    public static synchronized void setEncryptedString(String key, String value) {
        setString(key, "ENC:" + DesEncrypter.getInstance().encrypt(value));
    }

    /**
     * <p>
     * getProperties
     * </p> .
     * 
     * @return a {@link java.util.Properties} object.
     */
    public static Properties getProperties() {
        // Returns the same Properties object the setters use, without locking. Edits made through
        // it are saved only when a setter later calls save.
        return properties;
    }

    /**
     * <p>
     * getInt
     * </p> .
     * 
     * @param key
     *            a {@link java.lang.String} object.
     * @param def
     *            a int.
     * @return a int.
     */
    public static int getInt(String key, int def) {
        int result = def;

        try {
            // A missing key parses the default, so def comes back. A non-numeric value is logged
            // and def is returned, e.g. def 10 with value "abc" gives 10.
            String lastVer = getStringOrDefault(key, result + "");
            result = Integer.parseInt(lastVer);
        } catch (NumberFormatException e) {
            log.error(e, e);
        }

        return result;
    }

    /**
     * <p>
     * getBoolean
     * </p> .
     * 
     * @param key
     *            a {@link java.lang.String} object.
     * @param def
     *            a boolean.
     * @return a boolean.
     */
    public static boolean getBoolean(String key, boolean def) {
        String result = def ? "true" : "false";

        result = getStringOrDefault(key, result);
        // Only "true", ignoring case and surrounding spaces, is true, e.g. " TRUE " is true and
        // "yes" is false.
        return result.trim().equalsIgnoreCase("true");
    }

    /**
     * <p>
     * isTapEnabled
     * </p> .
     * 
     * @return a boolean.
     */
    public static boolean isTapEnabled() {
        String tapProvider = getStringOrDefault("tapProvider", "vpn-x");
        if (OsUtils.isWindowsNtFamily()) {
            return true;
        }
        return false;
    }
}
