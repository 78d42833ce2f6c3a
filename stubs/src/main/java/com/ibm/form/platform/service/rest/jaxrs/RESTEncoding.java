/*
 * Stand-in for the outside platform's REST helpers (not served by any registry): one coding of an
 * Accept-Encoding header with its quality. Sorted best first; equal qualities keep the header's
 * order. Codings the server does not know and codings refused with q=0 are left out.
 */
package com.ibm.form.platform.service.rest.jaxrs;

import java.util.SortedSet;
import java.util.TreeSet;

public class RESTEncoding implements Comparable<RESTEncoding>
{
	private final RESTEncodingEnum mEncodingEnum;
	private final float mQuality;
	private final int mPosition;

	public RESTEncoding(RESTEncodingEnum pEncodingEnum, float pQuality, int pPosition)
	{
		mEncodingEnum = pEncodingEnum;
		mQuality = pQuality;
		mPosition = pPosition;
	}

	public RESTEncodingEnum getEncodingEnum()
	{
		return mEncodingEnum;
	}

	public static SortedSet<RESTEncoding> parse(String pHeader)
	{
		SortedSet<RESTEncoding> encodings = new TreeSet<RESTEncoding>();
		if (pHeader == null)
		{
			return encodings;
		}
		String[] codings = pHeader.split(",");
		for (int i = 0; i < codings.length; i++)
		{
			String[] parts = codings[i].trim().split(";");
			RESTEncodingEnum encoding = RESTEncodingEnum.fromString(parts[0].trim());
			float quality = parts.length > 1 ? RESTLanguageType.parseQuality(parts) : 1f;
			if (encoding != null && quality > 0f)
			{
				encodings.add(new RESTEncoding(encoding, quality, i));
			}
		}
		return encodings;
	}

	@Override
	public int compareTo(RESTEncoding pOther)
	{
		int result = Float.compare(pOther.mQuality, mQuality);
		return result != 0 ? result : Integer.compare(mPosition, pOther.mPosition);
	}

	@Override
	public boolean equals(Object pOther)
	{
		return pOther instanceof RESTEncoding && compareTo((RESTEncoding) pOther) == 0;
	}

	@Override
	public int hashCode()
	{
		return Float.hashCode(mQuality) * 31 + mPosition;
	}

	@Override
	public String toString()
	{
		return mEncodingEnum + ";q=" + mQuality;
	}
}
