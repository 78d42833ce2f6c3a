/*
 * Stand-in for the outside platform's REST helpers (not served by any registry): the content
 * codings the server sends, with their Content-Encoding name (also their text form) and the
 * extension of files stored in that coding.
 */
package com.ibm.form.platform.service.rest.jaxrs;

public enum RESTEncodingEnum
{
	NONE("identity", ""), GZIP("gzip", ".gz");

	private final String mHeaderName;
	private final String mFileExtension;

	private RESTEncodingEnum(String pHeaderName, String pFileExtension)
	{
		mHeaderName = pHeaderName;
		mFileExtension = pFileExtension;
	}

	public String getHeaderName()
	{
		return mHeaderName;
	}

	public String getFileExtension()
	{
		return mFileExtension;
	}

	/** The coding of a Content-Encoding name, ignoring case; null for none or an unknown one. */
	public static RESTEncodingEnum fromString(String pName)
	{
		for (RESTEncodingEnum encoding : values())
		{
			if (encoding.mHeaderName.equalsIgnoreCase(pName))
			{
				return encoding;
			}
		}
		return null;
	}

	@Override
	public String toString()
	{
		return mHeaderName;
	}
}
