/*
 * Stand-in for the outside platform's localized message type (not served by any registry): a
 * message-bundle entry with its {0}-style arguments, bound in whichever locale the text is asked
 * for. Arguments that are LocalizedStrings themselves are rendered in that same locale.
 */
package com.ibm.form.platform.service.framework.i18n;

import java.util.Locale;

import org.eclipse.osgi.util.NLS;

public class LocalizedStringDelegator extends LocalizedString
{
	private final LocalizedString mDelegate;
	private final Object[] mArgs;

	public LocalizedStringDelegator(LocalizedString pDelegate, Object... pArgs)
	{
		super(pDelegate);
		mDelegate = pDelegate;
		mArgs = pArgs;
	}

	@Override
	public String getMessageID()
	{
		return mDelegate.getMessageID();
	}

	@Override
	public String toString(Locale pLocale)
	{
		String pattern = mDelegate.toString(pLocale);
		if (mArgs == null || mArgs.length == 0)
		{
			return pattern;
		}
		Object[] args = new Object[mArgs.length];
		for (int i = 0; i < args.length; i++)
		{
			args[i] = mArgs[i] instanceof LocalizedString ? ((LocalizedString) mArgs[i]).toString(pLocale) : mArgs[i];
		}
		return NLS.bind(pattern, args);
	}
}
