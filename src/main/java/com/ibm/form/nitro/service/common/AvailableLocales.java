/*
 * Probes the class path for a bundle's properties file in each locale the JDK knows and collects
 * the hits in the order they are found.
 */
package com.ibm.form.nitro.service.common;

import com.ibm.icu.util.ULocale;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Finds the locales that a message bundle is translated into.
 */
public final class AvailableLocales
{
	private AvailableLocales()
	{
	}

	/**
	 * @param pBundleName the bundle's base name, such as "a.b.messages"
	 * @param pClass a class whose class loader sees the bundle
	 * @return the locales with a properties file of the bundle; English for the base file, whose
	 *         texts are English
	 */
	public static Set<ULocale> scanForSupportedLocales(String pBundleName, Class<?> pClass)
	{
		Set<ULocale> locales = new LinkedHashSet<ULocale>();
		String path = pBundleName.replace('.', '/');
		ClassLoader loader = pClass.getClassLoader();
		// The base file counts as English; a separate _en file adds "en" again, and the set folds
		// the two into one entry.
		if (loader.getResource(path + ".properties") != null)
		{
			locales.add(ULocale.ENGLISH);
		}
		for (Locale locale : Locale.getAvailableLocales())
		{
			// The root locale's empty name is skipped, since it would probe "path_.properties".
			// For example, a.b.messages with fr_CA checks a/b/messages_fr_CA.properties.
			if (!locale.toString().isEmpty() && loader.getResource(path + "_" + locale + ".properties") != null)
			{
				locales.add(ULocale.forLocale(locale));
			}
		}
		return locales;
	}
}
