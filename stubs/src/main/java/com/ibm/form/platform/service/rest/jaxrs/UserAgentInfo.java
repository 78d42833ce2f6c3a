/*
 * Stand-in for the outside platform's REST helpers (not served by any registry): the browser and
 * device platform read from a User-Agent header.
 */
package com.ibm.form.platform.service.rest.jaxrs;

public class UserAgentInfo implements Comparable<UserAgentInfo>
{
	public enum Browser
	{
		IE, Edge, Chrome, Firefox, Safari, Other
	}

	public enum Platform
	{
		iPhone, iPod, iPad, Android_Phone, Android_Pad, Other
	}

	private final String mFullString;

	public UserAgentInfo(String pFullString)
	{
		mFullString = pFullString == null ? "" : pFullString;
	}

	public String getFullString()
	{
		return mFullString;
	}

	/** Checked in this order, as Edge and Chrome also name Safari and Chrome in their header. */
	public Browser getBrowser()
	{
		if (mFullString.contains("MSIE ") || mFullString.contains("Trident/"))
		{
			return Browser.IE;
		}
		if (mFullString.contains("Edge/") || mFullString.contains("Edg/"))
		{
			return Browser.Edge;
		}
		if (mFullString.contains("Chrome/") || mFullString.contains("CriOS/"))
		{
			return Browser.Chrome;
		}
		if (mFullString.contains("Firefox/") || mFullString.contains("FxiOS/"))
		{
			return Browser.Firefox;
		}
		return mFullString.contains("Safari/") ? Browser.Safari : Browser.Other;
	}

	/** Android devices without "Mobile" in their header are tablets. */
	public Platform getPlatform()
	{
		if (mFullString.contains("iPhone"))
		{
			return Platform.iPhone;
		}
		if (mFullString.contains("iPod"))
		{
			return Platform.iPod;
		}
		if (mFullString.contains("iPad"))
		{
			return Platform.iPad;
		}
		if (mFullString.contains("Android"))
		{
			return mFullString.contains("Mobile") ? Platform.Android_Phone : Platform.Android_Pad;
		}
		return Platform.Other;
	}

	@Override
	public int compareTo(UserAgentInfo pOther)
	{
		return mFullString.compareTo(pOther.mFullString);
	}

	@Override
	public boolean equals(Object pOther)
	{
		return pOther instanceof UserAgentInfo && mFullString.equals(((UserAgentInfo) pOther).mFullString);
	}

	@Override
	public int hashCode()
	{
		return mFullString.hashCode();
	}

	@Override
	public String toString()
	{
		return mFullString;
	}
}
