/*
 * An immutable pair of the stored value and the display text. Its constructor is package-private,
 * so it is built only from within this package, as TypeOptions does.
 */
package com.ibm.freedom.service.application.parser.type;

/**
 * An option of a string field: the value that is stored and the text that is shown.
 */
public class TypeOption
{
	private final String mValue;
	private final String mDisplayValue;

	TypeOption( String pValue, String pDisplayValue )
	{
		mValue = pValue;
		mDisplayValue = pDisplayValue;
	}

	public String getValue()
	{
		return mValue;
	}

	public String getDisplayValue()
	{
		return mDisplayValue;
	}
}
