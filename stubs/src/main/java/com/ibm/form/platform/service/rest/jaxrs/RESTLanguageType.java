/*
 * Stand-in for the outside platform's REST helpers (not served by any registry): one language
 * range of an Accept-Language header with its quality. Sorted best first; equal qualities keep
 * the header's order.
 */
package com.ibm.form.platform.service.rest.jaxrs;

import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;

public class RESTLanguageType implements Comparable<RESTLanguageType>
{
	private final Locale mLocale;
	private final float mQuality;
	private final int mPosition;

	public RESTLanguageType(Locale pLocale, float pQuality, int pPosition)
	{
		mLocale = pLocale;
		mQuality = pQuality;
		mPosition = pPosition;
	}

	public Locale getLocale()
	{
		return mLocale;
	}

	/** Parses an Accept-Language header into its language ranges, best first; "*" stands for the server's locale. */
	public static SortedSet<RESTLanguageType> parse(String pHeader)
	{
		SortedSet<RESTLanguageType> languages = new TreeSet<RESTLanguageType>();
		if (pHeader == null)
		{
			return languages;
		}
		String[] ranges = pHeader.split(",");
		for (int i = 0; i < ranges.length; i++)
		{
			String[] parts = ranges[i].trim().split(";");
			String tag = parts[0].trim();
			float quality = parseQuality(parts);
			if (!tag.isEmpty() && quality > 0f)
			{
				Locale locale = "*".equals(tag) ? Locale.getDefault() : Locale.forLanguageTag(tag.replace('_', '-'));
				languages.add(new RESTLanguageType(locale, quality, i));
			}
		}
		return languages;
	}

	/** The q parameter among the parts of a header element after the first; 1 without one, 0 when unreadable. */
	static float parseQuality(String[] pParts)
	{
		for (int p = 1; p < pParts.length; p++)
		{
			String param = pParts[p].trim();
			if (param.startsWith("q="))
			{
				try
				{
					return Float.parseFloat(param.substring(2).trim());
				}
				catch (NumberFormatException ex)
				{
					return 0f;
				}
			}
		}
		return 1f;
	}

	/** The best language range of a header line, as a JAX-RS parameter. */
	public static RESTLanguageType valueOf(String pHeader)
	{
		SortedSet<RESTLanguageType> languages = parse(pHeader);
		return languages.isEmpty() ? new RESTLanguageType(Locale.getDefault(), 1f, 0) : languages.first();
	}

	@Override
	public int compareTo(RESTLanguageType pOther)
	{
		int result = Float.compare(pOther.mQuality, mQuality);
		return result != 0 ? result : Integer.compare(mPosition, pOther.mPosition);
	}

	@Override
	public boolean equals(Object pOther)
	{
		return pOther instanceof RESTLanguageType && compareTo((RESTLanguageType) pOther) == 0;
	}

	@Override
	public int hashCode()
	{
		return Float.hashCode(mQuality) * 31 + mPosition;
	}

	@Override
	public String toString()
	{
		return mLocale.toLanguageTag() + ";q=" + mQuality;
	}
}
