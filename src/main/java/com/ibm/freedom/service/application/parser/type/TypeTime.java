/*
 * A time field; isTime on the base class matches its type text.
 */
package com.ibm.freedom.service.application.parser.type;

/**
 * A field of element type "time".
 */
public class TypeTime extends TypeField
{
	public TypeTime()
	{
		super( "time" );
	}
}
