/*
 * Wraps a Locale so locales can be sorted by display name while equality and hash code follow the
 * wrapped Locale; the other accessors delegate to it.
 */
package app.i18n;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;

public class LocaleWrapper implements Comparable
{
	private Locale locale = null;

	public static LocaleWrapper[] toWrappers(Locale[] locales)
	{
		LocaleWrapper wrappers[] = new LocaleWrapper[locales.length];
		for (int i = 0; i < wrappers.length; i++)
			wrappers[i] = new LocaleWrapper(locales[i]);
		return wrappers;
	}
	
	/**
	 * Builds one wrapper per locale, in input order.
	 */
	public static List<LocaleWrapper> toComparableList(Locale[] locales)
	{
		List list = new ArrayList();
		for (int i = 0; i < locales.length; i++)
			list.add(new LocaleWrapper(locales[i]));
		return list;
	}

	/**
	 * Leaves the locale null; setLocale must be called before the delegating methods, since each
	 * of them dereferences it.
	 */
	public LocaleWrapper()
	{}

	public LocaleWrapper(Locale locale)
	{
		this.locale = locale;
	}

	/**
	 * Compares names rendered in the current default locale, so the order can change when that
	 * default changes; the argument must be a LocaleWrapper.
	 */
	public int compareTo(Object o)
	{
		return getDisplayName().compareTo(((LocaleWrapper)o).getDisplayName());
	}

	public boolean equals(Object a)
	{
		return locale.equals(((LocaleWrapper)a).getLocale());
	}

	public String getCountry()
	{
		return locale.getCountry();
	}

	public String getDisplayLanguage()
	{
		return locale.getDisplayLanguage();
	}

	public String getDisplayName()
	{
		return locale.getDisplayName();
	}

	public String getDisplayVariant()
	{
		return locale.getDisplayVariant();
	}

	public String getISO3Country() throws MissingResourceException
	{
		return locale.getISO3Country();
	}

	public String getISO3Language() throws MissingResourceException
	{
		return locale.getISO3Language();
	}

	public String getLanguage()
	{
		return locale.getLanguage();
	}

	public String getVariant()
	{
		return locale.getVariant();
	}

	public int hashCode()
	{
		return locale.hashCode();
	}

	public String toString()
	{
		return locale.toString();
	}

	public Locale getLocale()
	{
		return locale;
	}

	public void setLocale(Locale locale)
	{
		this.locale = locale;
	}
}
