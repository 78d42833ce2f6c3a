/*
 * Stand-in for the outside platform's message formatting helpers (not served by any registry):
 * binds {0}-style arguments to a message-bundle entry in the request's, the server's or a given
 * locale.
 */
package com.ibm.form.platform.service.framework.i18n;

import java.util.Locale;

public final class LocalizedStringFormat
{
	private LocalizedStringFormat()
	{
	}

	/** The text in the locale of the current request. */
	public static String bind(LocalizedString pMessage, Object... pArgs)
	{
		return new LocalizedStringDelegator(pMessage, pArgs).toStringAsRequest();
	}

	/** The text in the server's locale, as written to logs. */
	public static String bindAsApp(LocalizedString pMessage, Object... pArgs)
	{
		return new LocalizedStringDelegator(pMessage, pArgs).toStringAsApp();
	}

	public static String bindAsLocale(LocalizedString pMessage, Object[] pArgs, Locale pLocale)
	{
		return new LocalizedStringDelegator(pMessage, pArgs).toString(pLocale);
	}
}
