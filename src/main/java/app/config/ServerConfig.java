/*
 * Reads and writes a server's settings in a Properties table, where each key is the config
 * section, the separator and the setting name. init stores the table and section, reads serverType
 * and productName, then calls the initSettings hook that subclasses override. saveSettings and
 * setValue write back and mark the object modified. The typed getters go through getString, so
 * blank values, missing keys and unparsable numbers fall back to the caller's default. A second
 * set of getters reads from a plain Hashtable instead of the properties.
 */
package app.config;

import com.elviro.common.ServerStatus;
import com.elviro.common.Service;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

import app.log.LogConfig;

import org.apache.log4j.Logger;

public class ServerConfig implements Service {
    public static final String NEWLINE = "\r\n";
    /**
     * Set from outside; isReady reads it and is false while it is null.
     */
    public ServerStatus status = null;
    /**
     * Set true by each write that setValue makes and cleared by init; isModified reports it.
     */
    private boolean modified = false;
    public String serverName = "Unknown Server Name";
    public Properties properties = null;
    /**
     * Prefix for every key this object reads or writes; an empty section means keys are used bare.
     */
    public String configSection = "";
    public String serverType = null;
    /**
     * Joins section and key, so section proxy and key port make the key proxy.port.
     */
    public char keySeparator = '.';
    public String productName = "";
    protected static Logger log = LogConfig.getLogger(ServerConfig.class);

    @Override
    public String getType() {
        return "UNKNOWN";
    }

    public ServerStatus getStatus() {
        return this.status;
    }

    public void setStatus(ServerStatus serverStatus) {
        this.status = serverStatus;
    }

    /**
     * False when no status has been set; otherwise the status object's isRunning decides.
     */
    public boolean isReady() {
        if (this.status == null) {
            return false;
        }
        return this.status.isRunning();
    }

    @Override
    public String getName() {
        return this.serverName;
    }

    @Override
    public void setName(String str) {
        if (str == null) {
            return;
        }
        this.serverName = str;
    }

    public String getConfigSection() {
        return this.configSection;
    }

    /**
     * Null and empty strings are ignored, so this setter cannot clear the section; init can set it
     * to any non-null value, including empty.
     */
    public void setConfigSection(String str) {
        if (str != null && !str.equals("")) {
            this.configSection = str;
        }
    }

    public Properties getProperties() {
        return this.properties;
    }

    public void setProperties(Properties properties) {
        if (properties != null) {
            this.properties = properties;
        }
    }

    /**
     * Both arguments must be non-null, or a ConfigException is thrown before anything changes. The
     * table and section are stored first because getString builds keys from them. productName is
     * read from main.productName when the section is non-empty and from plain productName when it
     * is empty. initSettings runs last, after modified is cleared.
     */
    public void init(Properties properties, String str) throws ConfigException {
        if (properties == null || str == null) {
            throw new ConfigException("Incorrect Properties storage or object name");
        }
        this.properties = properties;
        this.configSection = str;
        this.serverType = getString("serverType");
        this.modified = false;
        this.productName = getString("main", "productName", "Unknow server name");
        initSettings();
    }

    /**
     * Loads the file into a new table. If the file cannot be opened, the previous table is kept,
     * the error is logged and false is returned.
     */
    public boolean loadPropertiesFile(String str) {
        try {
            FileInputStream fileInputStream = new FileInputStream(str);
            this.properties = new Properties();
            this.properties.load(fileInputStream);
            fileInputStream.close();
            return true;
        } catch (IOException e) {
            log.error(e, e);
            return false;
        }
    }

    /**
     * Unlike loadPropertiesFile, this leaves instance state alone and returns null for a missing,
     * unreadable or empty file, so callers must check for null.
     */
    public static Properties readPropertiesFile(String str) {
        Properties properties = new Properties();
        try {
            FileInputStream fileInputStream = new FileInputStream(str);
            properties.load(fileInputStream);
            fileInputStream.close();
        } catch (FileNotFoundException e) {
            log.error(e.getMessage());
            return null;
        } catch (Exception e2) {
            log.error(e2);
            return null;
        }
        if (properties.isEmpty()) {
            return null;
        }
        return properties;
    }

    public void saveSettings() {
        // The section name is stored as a key mapped to itself, as updateFromTable also does. A
        // null serverType is written as an empty string by setValue.
        this.properties.put(this.configSection, this.configSection);
        setValue("serverType", this.serverType);
        setValue("serverName", this.serverName);
    }

    public void loadFromTable(Hashtable hashtable) {
    }

    public void updateFromTable(Hashtable hashtable) {
        this.properties.put(this.configSection, this.configSection);
        // Only serverName is taken from the table, and the current name stays when the key is
        // absent.
        this.serverName = getString(hashtable, "serverName", this.serverName);
    }

    public boolean isModified() {
        return this.modified;
    }

    public void initSettings() throws ConfigException {
    }

    /**
     * Words are matched ignoring case and digits exactly: "yes" gives true, "0" gives false, and
     * "maybe" or "2" gives the default z.
     */
    public static boolean parseBoolean(String str, boolean z) {
        if (str == null) {
            return z;
        }
        if (str.equals("1") || str.toUpperCase().equals("TRUE") || str.toUpperCase().equals("YES")) {
            return true;
        }
        if (str.equals("0") || str.toUpperCase().equals("FALSE") || str.toUpperCase().equals("NO")) {
            return false;
        }
        return z;
    }

    public boolean getBooleanTrue(String str) {
        return getBoolean(str, true);
    }

    /**
     * A missing or blank key returns z without parsing.
     */
    public boolean getBoolean(String str, boolean z) {
        String member = getString(str);
        if (member == null) {
            return z;
        }
        return parseBoolean(member, z);
    }

    public double getDouble(String str) {
        return getDouble(str, 0.0d);
    }

    /**
     * Missing, blank and unparsable values all return d, and only a parse failure is logged.
     * getFloat, getLong and getInt follow the same steps.
     */
    public double getDouble(String str, double d) {
        String member = getString(str);
        if (member == null) {
            return d;
        }
        if (member.equals("")) {
            return d;
        }
        try {
            return Double.valueOf(member).doubleValue();
        } catch (NumberFormatException e) {
            log.error(new StringBuilder().append("load double error:").append(member).toString(), e);
            return d;
        }
    }

    public float getFloat(String str) {
        return getFloat(str, 0.0f);
    }

    public float getFloat(String str, float f) {
        String member = getString(str);
        if (member == null) {
            return f;
        }
        if (member.equals("")) {
            return f;
        }
        try {
            return Float.valueOf(member).floatValue();
        } catch (NumberFormatException e) {
            log.error(new StringBuilder().append("load float error:").append(member).toString(), e);
            return f;
        }
    }

    public long getLong(String str) {
        return getLong(str, 0L);
    }

    public long getLong(String str, long j) {
        String member = getString(str);
        if (member == null) {
            return j;
        }
        if (member.equals("")) {
            return j;
        }
        try {
            return Long.valueOf(member).longValue();
        } catch (NumberFormatException e) {
            log.error(new StringBuilder().append("load long error:").append(member).toString(), e);
            return j;
        }
    }

    public int getInt(String str) {
        return getInt(str, 0);
    }

    /**
     * Integer.valueOf rejects "12.5", so such a value is logged and i is returned, unlike the
     * Hashtable overload, which truncates.
     */
    public int getInt(String str, int i) {
        String member = getString(str);
        if (member == null) {
            return i;
        }
        if (member.equals("")) {
            return i;
        }
        try {
            return Integer.valueOf(member).intValue();
        } catch (NumberFormatException e) {
            log.error(new StringBuilder().append("load integer error:").append(member).toString(), e);
            return i;
        }
    }

    public String getString(String str) {
        return getString(str, null);
    }

    /**
     * A null section makes the three-argument form use this object's own section.
     */
    public String getString(String key, String defaultValue) {
        return getString((String) null, key, defaultValue);
    }

    /**
     * With section proxy, getString(null, "port", d) reads proxy.port and getString("main",
     * "port", d) reads main.port. With an empty section both read plain port, so the section
     * argument is ignored.
     */
    public String getString(String section, String key, String defaultValue) {
        if (this.properties == null) {
            return defaultValue;
        }
        // A null section is turned into an empty one here and in setValue, so the equals checks
        // below cannot throw.
        if (this.configSection == null) {
            this.configSection = "";
        }
        Object obj = null;
        String property;
        if (!this.configSection.equals("")) {
            if (section == null) {
                property = this.properties.getProperty(this.configSection + this.keySeparator + key);
            } else {
                property = this.properties.getProperty(section + this.keySeparator + key);
            }
        } else {
            property = this.properties.getProperty(key);
        }
        String value = null;
        // Values are trimmed, and a value of only spaces counts as missing and yields the default.
        if (property != null) {
            if (property.trim().equals("")) {
                return defaultValue;
            }
            value = property.trim();
        }
        if (value == null) {
            return defaultValue;
        }
        // secured values are not supported; fall back to the default
        if (value.startsWith("?S?:")) {
            // Only the part after the four-character prefix is logged.
            log.error(this.serverName + ": " + "Property:" + this.configSection + this.keySeparator + key + " value:" + "/" + value.substring(4) + "/");
            log.error(this.serverName + ": " + "SecurityProperty is Not implemented!");
            return defaultValue;
        }
        return value;
    }

    /**
     * Writes under the same section-prefixed key that getString reads, so a value set here is read
     * back trimmed. A null table or key makes this a no-op and leaves modified unchanged. A null
     * value is stored as an empty string, which getString then treats as missing.
     */
    public void setValue(String key, String value) {
        if (this.properties == null) {
            return;
        }
        if (key == null) {
            return;
        }
        if (value == null) {
            value = "";
        }
        if (this.configSection == null) {
            this.configSection = "";
        }
        if (!this.configSection.equals("")) {
            this.properties.put(this.configSection + this.keySeparator + key, value);
        } else {
            this.properties.put(key, value);
        }
        this.modified = true;
    }

    public void setLong2(String str, long j) {
        setValue(str, String.valueOf(j));
    }

    public void setLong(String str, long j) {
        setValue(str, String.valueOf(j));
    }

    /**
     * Writes 1 or 0, which parseBoolean reads back as true or false.
     */
    public void setBoolean(String str, boolean z) {
        if (z) {
            setValue(str, "1");
        } else {
            setValue(str, "0");
        }
    }

    public boolean getBoolean(Hashtable hashtable, String str, boolean z) {
        String member = getString(hashtable, str, null);
        if (member == null) {
            member = "0";
        }
        return parseBoolean(member, z);
    }

    /**
     * Only the text before the first dot is used, so "12.7" logs an error and returns 12, while
     * "abc" returns i. A missing key uses String.valueOf(i) and so returns i.
     */
    public int getInt(Hashtable hashtable, String str, int i) {
        String member = getString(hashtable, str, String.valueOf(i));
        int indexOf = member.indexOf(".");
        if (indexOf != -1) {
            log.error(new StringBuilder().append("load hash error:").append(member).toString());
            member = member.substring(0, indexOf);
        }
        try {
            return Integer.valueOf(member).intValue();
        } catch (NumberFormatException e) {
            log.error(new StringBuilder().append("load int error:").append(member).toString(), e);
            return i;
        }
    }

    public long getLong(Hashtable hashtable, String str, long j) {
        String member = getString(hashtable, str, String.valueOf(j));
        int indexOf = member.indexOf(".");
        if (indexOf != -1) {
            log.error(new StringBuilder().append("load hash error:").append(member).toString());
            member = member.substring(0, indexOf);
        }
        try {
            return Long.valueOf(member).longValue();
        } catch (NumberFormatException e) {
            log.error(new StringBuilder().append("load long error:").append(member).toString(), e);
            return j;
        }
    }

    /**
     * A null table or a missing key gives defaultValue. The value is cast to String, so a
     * non-String value in the table throws ClassCastException.
     */
    public String getString(Hashtable hashtable, String key, String defaultValue) {
        if (hashtable == null) {
            return defaultValue;
        }
        String member = (String) hashtable.get(key);
        if (member == null) {
            return defaultValue;
        }
        return member;
    }
}
