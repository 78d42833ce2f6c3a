/*
 * A currency field that reads only the attributes common to every field.
 */
package com.ibm.freedom.service.application.parser.type;

/**
 * A field of element type "currency".
 */
public class TypeCurrency extends TypeField
{
	public TypeCurrency()
	{
		super( "currency" );
	}
}
