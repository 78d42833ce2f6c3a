/*
 * Base for the object bound as i18n in page templates: subclasses supply the messages, and the
 * locale is set before each render.
 */
package com.ibm.freedom.util.i18n;

import com.ibm.icu.util.ULocale;

import java.util.Map;

public abstract class WebPageLocaleSupport {
	protected ULocale locale;
	
	public WebPageLocaleSupport(ULocale pLocale) {
		this.locale = pLocale;
	}

	public WebPageLocaleSupport()
	{
		locale = ULocale.getDefault();
	}
	
	public abstract Map<String, String> getMessages();
	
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
	 * For example, language "zh" and country "TW" give "zh-tw"; with no country only the language
	 * is returned.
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
