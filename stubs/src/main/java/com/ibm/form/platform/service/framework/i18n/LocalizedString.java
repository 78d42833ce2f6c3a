/*
 * Stand-in for the outside platform's localized message type (not served by any registry): either
 * an entry of a message bundle (a properties file per locale, looked up by bundle name and key
 * when the text is asked for) or a fixed text. Two entries are equal when they name the same
 * bundle and key, whatever arguments are bound to them.
 */
package com.ibm.form.platform.service.framework.i18n;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalizedString
{
	/** A message id such as CLFNI0005E inside a key such as SourceParserImpl_CLFNI0005E_UnsupportedVersionOfDocument. */
	private static final Pattern sMESSAGE_ID = Pattern.compile("(?:^|_)([A-Z]{5}\\d{4,6}[IWE])(?:_|$)");

	/** A locale without a file of its own falls back to its parent locales and the base file, not to the server's locale. */
	private static final ResourceBundle.Control sNO_FALLBACK = ResourceBundle.Control
			.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

	private final String mBundleName;
	private final String mKey;
	private final ClassLoader mClassLoader;

	/** A fixed text, the same in every locale. */
	public LocalizedString(String pText)
	{
		this(null, pText, null);
	}

	/** The entry pKey of the message bundle pBundleName, loaded through pClassLoader. */
	public LocalizedString(String pBundleName, String pKey, ClassLoader pClassLoader)
	{
		mBundleName = pBundleName;
		mKey = pKey;
		mClassLoader = pClassLoader;
	}

	/** Takes the bundle entry of pOther, for subclasses that bind arguments to it. */
	protected LocalizedString(LocalizedString pOther)
	{
		this(pOther.mBundleName, pOther.mKey, pOther.mClassLoader);
	}

	/** The message id held in the key, or null when the key has none. */
	public String getMessageID()
	{
		if (mBundleName == null || mKey == null)
		{
			return null;
		}
		Matcher matcher = sMESSAGE_ID.matcher(mKey);
		return matcher.find() ? matcher.group(1) : null;
	}

	/** The text for pLocale (the server's locale when null); a key missing from the bundle gives the key. */
	public String toString(Locale pLocale)
	{
		if (mBundleName == null)
		{
			return mKey;
		}
		try
		{
			return ResourceBundle.getBundle(mBundleName, pLocale == null ? LocaleUtils.getAppLocale() : pLocale, mClassLoader,
					sNO_FALLBACK).getString(mKey);
		}
		catch (MissingResourceException ex)
		{
			return mKey;
		}
	}

	/** The text in the server's locale. */
	public String toStringAsApp()
	{
		return toString(LocaleUtils.getAppLocale());
	}

	/** The text in the locale of the current request. */
	public String toStringAsRequest()
	{
		return toString(LocaleUtils.getRequestLocale());
	}

	@Override
	public String toString()
	{
		return toStringAsApp();
	}

	@Override
	public boolean equals(Object pOther)
	{
		if (!(pOther instanceof LocalizedString))
		{
			return false;
		}
		LocalizedString other = (LocalizedString) pOther;
		return mBundleName == null ? other.mBundleName == null && toString(null).equals(other.toString(null))
				: mBundleName.equals(other.mBundleName) && mKey.equals(other.mKey);
	}

	@Override
	public int hashCode()
	{
		return mBundleName == null ? String.valueOf(toString(null)).hashCode() : mBundleName.hashCode() * 31 + mKey.hashCode();
	}
}
