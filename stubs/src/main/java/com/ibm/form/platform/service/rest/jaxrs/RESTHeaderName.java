/*
 * Stand-in for the outside platform's REST helpers (not served by any registry): the request
 * headers that RESTHttpHeaders reads as typed values, each with the way its value is parsed.
 */
package com.ibm.form.platform.service.rest.jaxrs;

import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

public enum RESTHeaderName
{
	ACCEPT_ENCODING("Accept-Encoding"), ACCEPT_LANGUAGE("Accept-Language"), USER_AGENT("User-Agent");

	private final String mName;

	private RESTHeaderName(String pName)
	{
		mName = pName;
	}

	public String getName()
	{
		return mName;
	}

	/** The header of this name, ignoring case, or null when it is not one of these. */
	public static RESTHeaderName fromName(String pName)
	{
		for (RESTHeaderName header : values())
		{
			if (header.mName.equalsIgnoreCase(pName))
			{
				return header;
			}
		}
		return null;
	}

	/** The typed values of one header line. */
	SortedSet<?> parse(String pValue)
	{
		switch (this)
		{
		case ACCEPT_ENCODING:
			return RESTEncoding.parse(pValue);
		case ACCEPT_LANGUAGE:
			return RESTLanguageType.parse(pValue);
		default:
			return new TreeSet<UserAgentInfo>(Collections.singleton(new UserAgentInfo(pValue)));
		}
	}
}
