/*
 * A date field; isDate on the base class matches its type text.
 */
package com.ibm.freedom.service.application.parser.type;

/**
 * A field of element type "date".
 */
public class TypeDate extends TypeField
{
	public TypeDate()
	{
		super( "date" );
	}
}
