/*
 * Stand-in for the outside platform's locale helpers (not served by any registry): the server's
 * locale and the locale of the current request, which the request's handling keeps in
 * thread-local storage under "Locale_Request".
 */
package com.ibm.form.platform.service.framework.i18n;

import java.util.Locale;

import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;

public final class LocaleUtils
{
	private LocaleUtils()
	{
	}

	static Locale getAppLocale()
	{
		return Locale.getDefault();
	}

	/** The locale of the current request, or the server's locale outside a request. */
	public static Locale getRequestLocale()
	{
		Locale locale = ThreadLocalStorage.getThreadLocal("Locale_Request", Locale.class);
		return locale != null ? locale : getAppLocale();
	}
}
