/*
 * A number field that also keeps decimalPlaces as raw text and an integer flag, which is true only
 * for the exact text 'true'. Its finishParse never refuses a field.
 */
package com.ibm.freedom.service.application.parser.type;

import com.ibm.freedom.service.application.parser.Utils;

import org.w3c.dom.Node;

/**
 * A field of element type "number".
 */
public class TypeNumber extends TypeField
{
	private String mDecimalPlaces;
	private boolean mInteger;

	public TypeNumber()
	{
		super( "number" );
	}

	/**
	 * @return the decimalPlaces attribute, "" when absent
	 */
	public String getDecimalPlaces()
	{
		return mDecimalPlaces;
	}

	public boolean isInteger()
	{
		return mInteger;
	}

	@Override
	protected boolean finishParse( Node pFieldNode, String pFileName )
	{
		// Kept as text and not parsed, so a non-numeric value is not caught here.
		mDecimalPlaces = Utils.getAttributeValue( "decimalPlaces", pFieldNode );
		mInteger = "true".equals( Utils.getAttributeValue( "integer", pFieldNode ));
		return true;
	}
}
