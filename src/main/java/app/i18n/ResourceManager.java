/*
 * Looks up localized strings in resource bundles named base.section, with config.res.global as the
 * default bundle, caching each loaded bundle by locale and name. At class load it restores the JVM
 * default locale from location.properties, and saveLocation writes the current default back.
 * Lookups fall back to the root locale when a value is blank, and return a warning text instead of
 * throwing when a bundle or key is missing. It also scans config/res and the working directory for
 * property files to list bundle names and locales.
 */
package app.i18n;

import app.settings.HistoryStore;

import java.io.File;
import java.io.FileFilter;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;

import app.log.LogConfig;

import org.apache.log4j.Logger;

public class ResourceManager
{
	private final static Logger logger = LogConfig.getLogger(ResourceManager.class);
	private final static String BUNDLE_BASE = "config.res";
	/**
	 * When null, bundles load through ResourceBundle.getBundle without a loader, and the first
	 * such load records the active locale.
	 */
	protected static ClassLoader classLoader = null;
	/**
	 * Keyed by locale plus bundle name, e.g. "zh_CN_config.res.global".
	 */
	protected static Hashtable<String, ResourceBundle> bundleCache = new Hashtable<String, ResourceBundle>(80);
	/**
	 * A mnemonic with this value counts as none.
	 */
	protected final static String PLACEHOLDER = "FIX ME!";
	private static String defaultSection = "global";
	private static String defaultBundle = BUNDLE_BASE + "." + defaultSection;
	private static HistoryStore locationConfig = null;
	private static Properties properties = new Properties();
	private final static File configDir = new File("config/res");
	/**
	 * Stays true until the first bundle load without a custom class loader, which fills
	 * activeLocale.
	 */
	private static boolean firstLoad = true;
	/**
	 * Has an empty language and country; it is the last fallback of a lookup.
	 */
	private final static Locale ROOT_LOCALE = new Locale("", "");
	private static Locale activeLocale = null;

	/**
	 * Static initialisers run in order, so config/res, relative to the working directory, exists
	 * before anything lists it.
	 */
	static
	{
		configDir.mkdirs();
	}

	// initialize default language for jvm
	static
	{
		// Language, country and variant come from location.properties, each defaulting to the
		// current JVM value; on failure the system properties keep the current default.
		try
		{
			locationConfig = HistoryStore.getInstance("location.properties");
			properties = locationConfig.getProperties();
			String language = properties.getProperty("language", Locale.getDefault().getLanguage());
			String country = properties.getProperty("country", Locale.getDefault().getCountry());
			String variant = properties.getProperty("variant", "");
			Locale.setDefault(new Locale(language, country, variant));
			System.setProperty("user.language", language);
			System.setProperty("user.country", country);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.setProperty("user.language", Locale.getDefault().getLanguage());
			System.setProperty("user.country", Locale.getDefault().getCountry());
		}

	}

	public static void saveLocation()
	{
		properties.setProperty("language", Locale.getDefault().getLanguage());
		properties.setProperty("country", Locale.getDefault().getCountry());
		properties.setProperty("variant", Locale.getDefault().getVariant());
		// Needs the store read at class load; it persists the JVM default locale, not the active
		// bundle locale.
		locationConfig.save();
	}

	/**
	 * The bundle name is the file name before its first underscore, or before its first dot:
	 * global_zh_CN.properties and global.properties both give global, which is listed once.
	 */
	public static String[] listBundleNames()
	{
		ConfigFileFilter bundleFileFilter = new ConfigFileFilter();
		File[] localeFiles = configDir.listFiles(bundleFileFilter);
		Set bundleNameSet = new HashSet();

		for (File file : localeFiles)
		{
			String fileName = file.getName();
			int seperatorIndex = fileName.indexOf("_");
			if (seperatorIndex < 0)
				seperatorIndex = fileName.indexOf(".");
			String bundleName = fileName.substring(0, seperatorIndex);
			bundleNameSet.add(bundleName);
		}
		return (String[])bundleNameSet.toArray(new String[bundleNameSet.size()]);
	}

	public static Locale[] listAvailableLocales()
	{
		Set localeSet = new HashSet();
		// English is always offered even without a localized file; set order is unspecified.
		localeSet.add(new Locale("en", ""));
		LocalizedFileFilter bundleFileFilter = new LocalizedFileFilter();

		File[] localeFiles = configDir.listFiles(bundleFileFilter);
		for (int i = 0; i < localeFiles.length; i++)
			localeSet.add(parseLocale(localeFiles[i].getName()));
		// The working directory is scanned too, but the filter accepts only paths containing both
		// "config" and "res".
		localeFiles = new File(".").listFiles(bundleFileFilter);
		for (int i = 0; i < localeFiles.length; i++)
			localeSet.add(parseLocale(localeFiles[i].getName()));

		return (Locale[])localeSet.toArray(new Locale[localeSet.size()]);
	}

	private static Locale parseLocale(String fileName)
	{
		String language = "";
		String country = "";
		String variant = "";

		int seperatorIndex = fileName.indexOf("_");
		final String EXTENSION = ".properties";
		// Cuts from the first underscore to just before the extension: global_zh_CN.properties
		// gives "_zh_CN", and the tokenizer skips the leading underscore to yield zh, CN and no
		// variant. Callers pass only names the localized filter accepted.
		String string = fileName.substring(seperatorIndex, fileName.length() - EXTENSION.length());
		StringTokenizer st = new StringTokenizer(string, "_");
		if (st.hasMoreElements())
		{
			language = st.nextToken();
			if (st.hasMoreElements())
			{
				country = st.nextToken();
				if (st.hasMoreElements())
				{
					variant = st.nextToken();
				}
			}
		}
		return new Locale(language, country, variant);
	}

	private static void initialize()
	{
	}

	protected static String bundleName(String bundleBase, String section)
	{
		return bundleBase + "." + section;
	}

	private static String getLocalizedString(String bundleBase, String section, String key)
	{
		return lookupString(bundleBase, section, key, Locale.getDefault());
	}

	/**
	 * Before any bundle is loaded this is the JVM default; afterwards it is the locale of the
	 * first bundle found, which may be less specific than the one requested.
	 */
	public static Locale getActiveLocale()
	{
		if (firstLoad)
			return Locale.getDefault();
		else
			return activeLocale;
	}

	/**
	 * Returns null for a null or empty key. A null or empty base skips loading and goes straight
	 * to the warning text.
	 */
	public static String lookupString(String bundleBase, String section, String key, Locale locale)
	{
		if (key == null || key.equals(""))
			return null;
		ResourceBundle value = null;
		String bundleName = null;
		String cacheKey = null;
		if (bundleBase != null && !bundleBase.equals(""))
		{
			bundleName = bundleName(bundleBase, section);
			cacheKey = locale + "_" + bundleName;
			value = bundleCache.get(cacheKey);
		}
		if (value == null && bundleName != null)
			try
			{
				if (classLoader == null)
				{
					value = ResourceBundle.getBundle(bundleName, locale);
					if (firstLoad)
					{
						activeLocale = value.getLocale();
						String language = activeLocale.toString();
						// A root bundle reports an empty locale, which is recorded as English.
						if (language.length() == 0)
							activeLocale = new Locale("en");
                        firstLoad = false;
                    }
                }
                else
                    value = ResourceBundle.getBundle(bundleName, locale, classLoader);
                bundleCache.put(cacheKey, value);
            }
            catch (MissingResourceException missingresourceexception)
            {
            }
        if (value != null)
            try
            {
                String string = value.getString(key);
                // && binds first: the value is returned when it is non-blank, or when the lookup
                // is already at the root locale, which also ends the recursion; a blank value is
                // retried against the root bundle.
                if (string != null && !string.trim().equals("") || ROOT_LOCALE.equals(locale))
                    return string;
                else
                    return lookupString(bundleBase, section, key, ROOT_LOCALE);
            }
            catch (Exception e) {
            }
        // Reached when the bundle or key is missing; the root locale prints as empty, so the
        // default locale is named instead, e.g. missing "about" resource in local en_US  (default
        // locale).
        String locstring = locale.toString();
        if (locstring.equals(""))
            locstring = Locale.getDefault().toString() + "  (default locale)";
        String message = "missing \"" + key + "\" resource in local " + locstring;
        logger.warn(message);
        return message;
    }

    /**
     * Formats with MessageFormat, e.g. pattern "{0} files" with 3 gives "3 files"; the lookup uses
     * the JVM default locale.
     */
    public static String formatBundleString(String section, String key, Object... args)
    {
        return MessageFormat.format(getBundleString(section, key), args);
    }

    public static String formatDefaultString(String key, Object... args)
    {
        return MessageFormat.format(getDefaultString(key), args);
    }

    public static String getBundleString(String section, String key)
    {
        return getLocalizedString(BUNDLE_BASE, section, key);
    }

    public static String getBundleStringForLocale(String section, String key, Locale locale)
    {
        return lookupString(BUNDLE_BASE, section, key, locale);
    }

    public static String getDefaultString(String key)
    {
        return getLocalizedString(BUNDLE_BASE, defaultSection, key);
    }

    public static String getDefaultStringForLocale(String key, Locale locale)
    {
        return lookupString(BUNDLE_BASE, defaultSection, key, locale);
    }

    /**
     * Reads key plus "_mnemonic", so "open" reads "open_mnemonic", and returns its first
     * character, or '\0' for the placeholder.
     */
    public static char getMnemonic(String bundleBase, String section, String key)
    {
        String mne = getLocalizedString(bundleBase, section, key + "_mnemonic");
        if (mne == null || mne.equals(PLACEHOLDER))
            return '\0';
        else
            return mne.charAt(0);
    }

    private static void reserved()
    {
    }

    private static void selfTest()
    {
        try
        {
            Locale us = new Locale("en", "US", "");
            Locale china = new Locale("zh", "CN", "");
            System.out.println(lookupString(BUNDLE_BASE, "other", "test", us));
            System.out.println(lookupString(BUNDLE_BASE, "other", "test", china));
            System.out.println(lookupString(BUNDLE_BASE, "other", "testnative", china));
            System.out.println(lookupString(BUNDLE_BASE, "other", "test1", china));
            System.out.println(lookupString(BUNDLE_BASE, "other", "test", us));
            System.out.println(getBundleString("other", "test"));
            System.out.println(getDefaultString("about"));
            System.out.println((new Locale("vi")).getDisplayName());
            // Changes the JVM default locale as a side effect.
            Locale.setDefault(us);
            LocaleWrapper[] wrappers = LocaleWrapper.toWrappers(Locale.getAvailableLocales());
            Arrays.sort(wrappers);
            for (int i = 0; i < wrappers.length; i++)
                System.out.println(wrappers[i].getDisplayName() + ":                  " + wrappers[i].getLanguage() + (wrappers[i].getCountry().equals("") ? "" : "_" + wrappers[i].getCountry()));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static String getSpacer()
    {
        Locale locale = ResourceManager.getActiveLocale();
        if (locale == null)
            return " ";
        // Locales whose text starts with zh_, e.g. zh_CN, get no spacer between words; a null
        // locale and all others get one space.
        if (locale.toString().startsWith("zh_"))
            return "";
        else
            return " ";
    }

    public static void main(String args[])
    {
        String bundleNames[] = ResourceManager.listBundleNames();
        for (String name : bundleNames)
            System.out.println(name);
    }

    /**
     * Accepts .properties files, in any case, with an underscore after the first character, whose
     * absolute path contains "config" and "res" anywhere as substrings.
     */
    public static class LocalizedFileFilter implements FileFilter
    {
        public boolean accept(File file)
        {
            String fileName = file.getName().toLowerCase();
            String filePath = file.getAbsolutePath();
            if (filePath.indexOf("config") < 0)
                return false;
            if (filePath.indexOf("res") < 0)
                return false;
            return file.isFile() && fileName.endsWith(".properties") && fileName.indexOf("_") > 0;
        }
    }

    /**
     * Uses the same path test as the localized filter, without the underscore rule.
     */
    public static class ConfigFileFilter implements FileFilter
    {
        public boolean accept(File file)
        {
            String fileName = file.getName().toLowerCase();
            String filePath = file.getAbsolutePath();
            if (filePath.indexOf("config") < 0)
                return false;
            if (filePath.indexOf("res") < 0)
                return false;
            return file.isFile() && fileName.endsWith(".properties");
        }
    }

}
