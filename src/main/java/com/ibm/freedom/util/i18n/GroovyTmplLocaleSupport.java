/*
 * Holds a settable locale for templates, starting from the JVM default when none is given, and
 * derives language strings from it.
 */
package com.ibm.freedom.util.i18n;

import com.ibm.icu.util.ULocale;

public class GroovyTmplLocaleSupport {
	protected ULocale locale;
	
	public GroovyTmplLocaleSupport(ULocale pLocale) {
		this.locale = pLocale;
	}

	public GroovyTmplLocaleSupport()
	{
		locale = ULocale.getDefault();
	}
	
	public ULocale getLocale() {
		return locale;
	}

	public void setLocale(ULocale pLocale) {
		this.locale = pLocale;
	}

	public String getLanguage()
	{
		return locale.getLanguage();
	}
	
	/**
	 * Lower-cases the country and hyphenates it onto the language: "pt" and "BR" give "pt-br";
	 * with no country only the language is returned.
	 */
	public String getDojoLocale() {
		StringBuffer dojoLocale = new StringBuffer(locale.getLanguage());
		String country = locale.getCountry();
		if (country != null && country.length() > 0)
		{
			dojoLocale.append("-");
			dojoLocale.append(country.toLowerCase());
		}
		return dojoLocale.toString();
	}

}
